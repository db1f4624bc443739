/*
 * Reacts to the installer's status broadcast for an update: it asks the user to confirm when the
 * installer needs that, and otherwise reports success or failure to Updater.
 */
package app.spirit.messenger.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/** Receives the status the PackageInstaller reports back. */
public final class InstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // A missing status extra counts as STATUS_FAILURE, so it is reported as a failed install.
    final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);

    switch (status) {
      case PackageInstaller.STATUS_PENDING_USER_ACTION: {
        // The installer needs the user's confirmation: start the screen it supplied.
        final Intent consent;
        // Android 13 and later use the typed overload; older releases need the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          consent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
          consent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // With no confirmation intent, nothing is started and Updater hears neither outcome.
        if (consent == null) {
          return;
        }
        // NEW_TASK is required because a receiver's context is not an Activity.
        context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return;
      }

      case PackageInstaller.STATUS_SUCCESS:
        Updater.installFinished$app(context, true);
        return;

      default:
        // Any other status means the update was not installed.
        Updater.installFinished$app(context, false);
    }
  }
}
