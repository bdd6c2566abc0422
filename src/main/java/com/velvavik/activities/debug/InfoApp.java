/*
 * Shows the stored record for the app named by the "AppIndex" intent extra, an App rebuilt live
 * from PackageManager and the current DeviceInfo. onCreate reads the record through DBManager.
 * loadApp then scans the installed applications and hands the match to buildApp, which fills in
 * the versions, install times, names, hashes, signature and size. buildApp also marks the App
 * excluded from tracking whenever the package info, the signature or a hash is missing. The three
 * results are joined as text into one TextView.
 */
package com.velvavik.activities.debug;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvavik.R;
import com.velvavik.activities.BaseActivity;
import com.velvavik.models.App;
import com.velvavik.models.DeviceInfo;
import com.velvavik.util.Crypto;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;

import java.util.List;
import java.util.Locale;

public class InfoApp extends BaseActivity {
	
	/**
	 * Receives the joined stored, calculated and device text.
	 */
	private TextView detailsView;
	/**
	 * Key of the stored record, taken from the "AppIndex" extra; it is null when the extra is
	 * absent and is passed to getApp as is.
	 */
	private String appIndex;
	
	/**
	 * Returns null when no installed package matches.
	 */
	public App loadApp(final Context context, final String packageName) {
		App app = null;
		final PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> applicationInfos = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);

		// Locale sin traducciones para obtener el nombre por defecto
		final Configuration configuration = new Configuration();
		Locale locale = new Locale("xx");
		// This configuration is only handed to buildApp and is never applied to this activity's
		// own resources.
		configuration.locale = locale;
		
		for (final ApplicationInfo appInfo : applicationInfos) {
			// Matching ignores case and the loop never breaks, so if several packages match, the
			// last one is returned.
			if(!appInfo.packageName.equalsIgnoreCase(packageName))continue;
			app = buildApp(context, appInfo, packageManager, configuration);
		}
		return app;
	}
	private App buildApp(final Context context, final ApplicationInfo appInfo,
			final PackageManager packageManager, final Configuration configuration) {

		final App app = new App();
		app.setPackagename(appInfo.packageName);
		app.setInstallerPackagename(packageManager
				.getInstallerPackageName(appInfo.packageName));

		PackageInfo packageInfo;

		packageInfo = null;
		// On NameNotFoundException packageInfo stays null and the App keeps only its package and
		// installer names, marked excluded.
		try {
			packageInfo = packageManager.getPackageInfo(appInfo.packageName,
					PackageManager.GET_PERMISSIONS);
		} catch (final PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo != null) {
			app.setVersionCode(String.valueOf(packageInfo.versionCode));
			app.setVersionName(packageInfo.versionName);
			final boolean systemPackage = StaticResources.isSystemPackage(packageInfo);

			app.setSystemApp(systemPackage);
			app.setLastUpdateTime(packageInfo.lastUpdateTime);
			app.setFirstInstallTime(packageInfo.firstInstallTime);
			// This label follows the device locale; defaultName below is read again under the
			// configuration passed in.
			final String name = packageInfo.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			app.setName(name);
			app.setTargetSdkVersion(packageInfo.applicationInfo.targetSdkVersion);

			String defaultName;
			try {

				final Resources res = packageManager
						.getResourcesForApplication(appInfo.packageName);
				// Applying the passed configuration to the other app's Resources makes labelRes
				// resolve against that locale instead of the device one.
				res.updateConfiguration(configuration, context.getResources()
						.getDisplayMetrics());

				defaultName = res
						.getString(packageInfo.applicationInfo.labelRes);
				app.setDefaultName(defaultName);
			} catch (final Exception e) {
				e.printStackTrace();
				defaultName = app.getName();
				app.setDefaultName(defaultName);
			}

			final String md5signature = StaticResources.getMd5signature(packageManager,
					app.getPackagename());
			// A null signature does not stop the remaining fields from being computed; it only
			// marks the App excluded.
			if (md5signature != null) {
				app.setMd5signature(md5signature);
			} else {
				app.setExcludeFromTracking(1);
			}

			app.setMd5(StaticResources.checkSum(appInfo.sourceDir));

			final String sha256 = Crypto.getSha256FromFile(appInfo.sourceDir);
			app.setSha256(sha256);

			final int size = StaticResources.calculateAppSize(appInfo);
			final int minSdkVersion = StaticResources.getMinSdkVersion(context,
					appInfo.packageName);
			app.setMinSdkVersion(minSdkVersion);
			app.setSize(size);

			// Exclusion is only ever set to 1, so a mark from the signature check stays even when
			// both hashes succeed.
			if (app.getMd5() == null || app.getSha256() == null) {
				app.setExcludeFromTracking(1);
			}

		} else {
			app.setExcludeFromTracking(1);
		}

		return app;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.info_app);

		try
	    {
	    	// Seteamos el action bar con el icono para mostrar el menu
	        	if(this.getActionBar() != null)
	        	{
	        		this.getActionBar().setHomeButtonEnabled(true); 
	        		this.getActionBar().setDisplayShowTitleEnabled(false);
	        		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        		this.getActionBar().setCustomView(R.layout.actionbar_custom);
	        		//Ocultamos el boton del menu
	        		ImageView iconoMenu = ((ImageView)this.getActionBar().getCustomView().findViewById(R.id.iv_ico_menu_left));
	        		iconoMenu.setVisibility(View.INVISIBLE);
	        	}
	        
			Intent intent = getIntent();
	        if(intent != null)
	        {
	        	this.appIndex = intent.getStringExtra("AppIndex");
	
	        	//Buscamos la app en la bd
	    		DBManager dbManager = DBManager.getInstance(this);
	    		// The database is opened just for this lookup and closed before the live package
	    		// scan below.
	    		dbManager.abrir();
	    		App appEntity = dbManager.getApp(this.appIndex);
	    		dbManager.cerrar();
	    		
	    		// Without a stored record the layout is left as inflated, with no title or
	    		// details.
	    		if(appEntity!= null)
	    		{	        		
	    			TextView tvTitulo = (TextView)findViewById(R.id.info_app_titulo_tv);
	    			tvTitulo.setText(appEntity.getName());	    			
	    			// BOTON DE PRUEBA
	    			Button bt_test = (Button)findViewById(R.id.bt_test);
	    			bt_test.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Sin acción
						}
					});
	    			
	    			detailsView = (TextView) findViewById(R.id.info_app_detalles_tv);
	    			
	    			// Three headed sections follow in a fixed order: the stored record, the
	    			// calculated App, then the device data.
	    			String details = "-==Datos Almacenados==-\n";
	    			details += appEntity.toString();
	    			details += "\n-==Datos Calculados==-\n";
	    			App appCalculada = loadApp(this, appEntity.getPackagename());

	    			// String.valueOf turns a null result from loadApp into the text "null" instead
	    			// of failing.
	    			details += String.valueOf(appCalculada);
	    			
					details += "\n-==Datos Dispositivo==-\n";
	    			DeviceInfo devInfo = new DeviceInfo();
	    			devInfo.loadFullInfo(this);
	    			details += devInfo.toString();
	    			detailsView.setText(details);
	    		}
	        }

        }
        catch(Exception e)
        {
        	// Any failure, including the database or a missing view, is only logged, leaving the
        	// screen partly filled.
        	e.printStackTrace();
        }
	}
}
