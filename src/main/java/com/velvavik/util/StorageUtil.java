/*
 * Discovers the device's storage volumes and selects the removable, mounted ones, optionally
 * preparing an app subdirectory on each. getStorageVolumes reaches the volume list through
 * reflection and wraps each existing volume directory in a StorageInfo with its free space, state
 * and removable flag. The two public methods both filter that list the same way, skipping emulated
 * paths. listRemovablesMounted then redirects each path to a subdirectory and keeps only volumes
 * where that directory can be created or written.
 */
package com.velvavik.util;

import android.content.Context;
import android.os.storage.StorageManager;

import com.velvavik.models.StorageInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageUtil {

	/**
	 * Builds one StorageInfo per volume whose path exists as a directory, calling getVolumeList
	 * and getPath by reflection.
	 */
	private static ArrayList<StorageInfo> getStorageVolumes(final Context context) {
		final ArrayList<StorageInfo> listStorageInfo = new ArrayList<StorageInfo>();
		final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		try {
			Method getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
			getVolumeListMethod.setAccessible(true);

			Object[] storageVolumes = (Object[]) getVolumeListMethod.invoke(storageManager);

			if (storageVolumes != null) {
				for (Object storageVolumeElement : storageVolumes) {
					// Each volume object's own class is queried for getPath, since the element
					// type is only known at runtime.
					final String path = (String) storageVolumeElement.getClass().getMethod("getPath")
							.invoke(storageVolumeElement);

					// Se existe o diretório, inclui na lista.
					final StorageInfo storageInfoItem = new StorageInfo(path);

					if (storageInfoItem.getPath() != null) {
						File pathFile = new File(storageInfoItem.getPath());

						// Volumes whose path is missing or not a directory are skipped entirely.
						if (pathFile.exists() && pathFile.isDirectory()) {
							// Size
							storageInfoItem.setFreeStorage(pathFile.getUsableSpace());

							Method isRemovableMethod = storageVolumeElement.getClass().getMethod("isRemovable");
							// A failure reading state or removability is printed, and the item is
							// still added with whatever values it already had.
							try {
								// State
								Method getVolumeStateMethod = StorageManager.class.getMethod("getVolumeState", String.class);
								storageInfoItem.setState((String) getVolumeStateMethod.invoke(storageManager,
										storageInfoItem.getPath()));

								// Removable
								storageInfoItem.setRemovable((Boolean) isRemovableMethod.invoke(storageVolumeElement));
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Add storage
							listStorageInfo.add(storageInfoItem);
						}
					}
				}
			}
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			// A reflection failure stops the scan; volumes collected before it are still returned.
			e.printStackTrace();
		}
		listStorageInfo.trimToSize();
		return listStorageInfo;
	}

	/**
	 * Returns the removable, mounted volumes with each path extended by the app's SD-card
	 * subdirectory.
	 */
	public static ArrayList<StorageInfo> listRemovablesMounted(final Context context) {
		final ArrayList<StorageInfo> listRootRemovableStorages = new ArrayList<StorageInfo>();
		String storagePath = null;

		try {
			ArrayList<StorageInfo> listStorages = getStorageVolumes(context);

			for (int i = 0; i < listStorages.size(); i++) {
				storagePath = listStorages.get(i).getPath();
				if (storagePath != null) {
					// Paths containing "/emulated/" are excluded even if flagged removable.
					if (!storagePath.contains("/emulated/")
							&& listStorages.get(i).isRemovable() && listStorages.get(i).isMounted()) {
						File storageDir;

						String uniqueCardRoot = StaticResources.getSubDirSDCard(context);
						// The item's path is changed before the directory check, so every returned
						// item points at the subdirectory.
						listStorages.get(i).setPath(storagePath + uniqueCardRoot);

						storageDir = new File(storagePath + uniqueCardRoot);

						if(!storageDir.exists()){
							// A missing subdirectory counts only if mkdirs succeeds; an existing
							// one must be writable.
							if (storageDir.mkdirs()) {
								listRootRemovableStorages.add(listStorages.get(i));
							}
						}else{
							if(storageDir.canWrite()){
								listRootRemovableStorages.add(listStorages.get(i));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listRootRemovableStorages;
	}

	/**
	 * Applies the same filter as listRemovablesMounted but returns the volume roots unchanged and
	 * creates no directories.
	 */
	public static ArrayList<StorageInfo> listRemovablesMountedRoot(final Context context) {
		final ArrayList<StorageInfo> listRootRemovableStorages = new ArrayList<StorageInfo>();
		String storagePath = null;

		try {
			ArrayList<StorageInfo> listStorages = getStorageVolumes(context);

			for (int i = 0; i < listStorages.size(); i++) {
				storagePath = listStorages.get(i).getPath();
				if (storagePath != null) {
					if (!storagePath.contains("/emulated/")
							&& listStorages.get(i).isRemovable() && listStorages.get(i).isMounted()) {
						listRootRemovableStorages.add(listStorages.get(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listRootRemovableStorages;
	}

}
