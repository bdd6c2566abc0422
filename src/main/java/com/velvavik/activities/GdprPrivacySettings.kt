// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

class GdprPrivacySettings : BaseActivity()
