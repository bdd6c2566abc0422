// Smallest class that compiles, until the issue that writes this screen does.
package com.velvavik.activities

import androidx.appcompat.app.AppCompatActivity

class RepliesActivity : AppCompatActivity()
