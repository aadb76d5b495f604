/*
 * Starts an ACTION_SEND text intent containing the check_out_2 string, a space, then the
 * play_store_url string followed by the app's package name. FLAG_ACTIVITY_NEW_TASK lets a
 * non-Activity context start it.
 */
package com.evlanix.pmapps.util

import android.content.Context
import android.content.Intent
import com.evlanix.pmapps.R

class ShareUtil {
      companion object {
          fun openPlayStoreForApp(context: Context) {
              val appPackageName = context.packageName
              val sendIntent = Intent()
              sendIntent.action = Intent.ACTION_SEND
              sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
              sendIntent.putExtra(Intent.EXTRA_TEXT, context.resources.
                      getString(R.string.check_out_2)
                      + " " + context.resources.getString(R.string.play_store_url) + appPackageName
              )
              sendIntent.type = "text/plain"
              context.startActivity(sendIntent)
          }
      }
}
