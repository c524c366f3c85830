/*
 * Builds a platform notification from a template Notification plus separately supplied fields.
 * BuilderImpl copies everything onto a Notification.Builder in its constructor, keeps extras and
 * custom views aside and applies them in build(). The static addAction converts support-library
 * actions onto the same builder, and getBuilder exposes it for further calls before build.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;

class NotificationBuilderCompat {
	public static class BuilderImpl implements NotificationBuilderSource, NotificationExtras {
		private Notification.Builder builder;
		private RemoteViews contentView;
		private RemoteViews bigContentView;
		private Bundle extras;
		
		public BuilderImpl(
				Context context,
				Notification n,
				CharSequence contentTitle,
				CharSequence contentText,
				CharSequence contentInfo,
				RemoteViews tickerView,
				int number,
				PendingIntent contentIntent,
				PendingIntent fullScreenIntent,
				Bitmap largeIcon,
				int progressMax,
				int progress,
				boolean progressIndeterminate,
				boolean showWhen,
				boolean useChronometer,
				int priority, CharSequence subText, boolean localOnly, ArrayList<String> people, Bundle extras, String groupKey, boolean groupSummary,
				String sortKey, RemoteViews contentView, RemoteViews bigContentView) {
			// Boolean settings come from the template's flag bits, e.g. flags holding
			// FLAG_AUTO_CANCEL give setAutoCancel(true); the high-priority argument of the
			// full-screen intent likewise comes from FLAG_HIGH_PRIORITY.
			builder = new Notification.Builder(context)
					.setWhen(n.when)
					.setShowWhen(showWhen)
					.setSmallIcon(n.icon, n.iconLevel)
					.setContent(n.contentView)
					.setTicker(n.tickerText, tickerView)
					.setSound(n.sound, n.audioStreamType)
					.setVibrate(n.vibrate)
					.setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
					.setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
					.setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
					.setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					.setDefaults(n.defaults)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSubText(subText)
					.setContentInfo(contentInfo)
					.setContentIntent(contentIntent)
					.setDeleteIntent(n.deleteIntent)
					.setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
					.setLargeIcon(largeIcon)
					.setNumber(number)
					.setUsesChronometer(useChronometer)
					.setPriority(priority)
					.setProgress(progressMax, progress, progressIndeterminate)
					.setLocalOnly(localOnly)
					.setGroup(groupKey)
					.setGroupSummary(groupSummary)
					.setSortKey(sortKey);
			
			// A new bundle leaves the caller's extras unchanged; the people array goes in after
			// putAll, so it replaces any EXTRA_PEOPLE entry there, and a null or empty list adds
			// nothing.
			this.extras = new Bundle();
			if (extras != null) {
				this.extras.putAll(extras);
			}
			if (people != null && !people.isEmpty()) {
				this.extras.putStringArray(Notification.EXTRA_PEOPLE,
						people.toArray(new String[people.size()]));
			}
			
			this.contentView = contentView;
			this.bigContentView = bigContentView;
		}
		
		@Override
		public void addAction(NotificationCompat.Action action) {
			NotificationBuilderCompat.addAction(builder, action);
		}
		@Override
		public Notification.Builder getBuilder() {
			return builder;
		}
		
		@Override
		public Notification build() {
			// Extras are attached only at build time, so they carry whatever the constructor
			// assembled.
			builder.setExtras(extras);
			Notification notification = builder.build();
			// Custom views are assigned after build() and replace what the builder produced; a
			// null view keeps the built one.
			if (contentView != null) {
				notification.contentView = contentView;
			}
			if (bigContentView != null) {
				notification.bigContentView = bigContentView;
			}
			return notification;
		}
	}
	
	
	
	/**
	 * Converts a support library action into a platform action and appends it to the builder. Remote inputs
	 * are added only when the source has some.
	 */
	public static void addAction(Notification.Builder builder, NotificationCompat.Action action) {
		
		// Icon, title and intent are taken straight from the support action.
		Notification.Action.Builder actionBuilder =
				new Notification.Action.Builder(action.getIcon(), action.getTitle(), action.getActionIntent());
		if (action.getRemoteInputs() != null) {
			for (RemoteInput remoteInput : RemoteInputConverter.convert(action.getRemoteInputs())) {
				actionBuilder.addRemoteInput(remoteInput);
			}
		}
		Bundle extra;
		if (action.getExtras() != null) {
			// Copying the action's extras keeps the putBoolean below from altering the action's
			// own bundle.
			extra = new Bundle(action.getExtras());
		} else {
			extra = new Bundle();
		}
		// Carries the action's generated-replies setting under the support-library key.
		extra.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
		actionBuilder.addExtras(extra);
		
		builder.addAction(actionBuilder.build());
		
	}
	
	
	
	
	
	
	
}
