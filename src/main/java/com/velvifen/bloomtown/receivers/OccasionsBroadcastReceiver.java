/*
 * Handles a broadcast carrying an occasion id: it looks the occasion up through DAO and posts a
 * notification showing its occasion and name, and tapping the notification opens MainActivity.
 */
package com.velvifen.bloomtown.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.Occasion;

public class OccasionsBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String id = intent.getStringExtra("id");

        Occasion occasion = DAO.getOccasion(id);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(occasion.getOccasion())
                .setContentText(occasion.getName());

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates it rather than adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id 0 makes each new occasion notification replace the one already
        // showing.
        manager.notify(0, builder.build());
    }
}
