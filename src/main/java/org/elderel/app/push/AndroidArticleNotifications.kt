/*
 * Posts Android notifications for published articles on a single channel whose name and
 * description follow the feed language. show first creates or relabels the channel, then asks
 * isAllowed, and quietly drops the push when runtime permission, app-level enablement or channel
 * importance blocks it. Each notification opens MainActivity with the article and session ids and
 * is tagged by session and article, so a repeated push replaces it rather than adding another.
 * clear cancels every active notification on that channel.
 */
package org.elderel.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.elderel.app.MainActivity
import org.elderel.app.R
import org.elderel.app.data.FeedLanguage

const val ARTICLE_CHANNEL_ID = "article_updates"
const val PUSH_SESSION_EXTRA = "pushSessionUUID"

class AndroidArticleNotifications(context: Context) : ArticleNotifications {
    /**
     * Keeps only the application context, so a passed-in activity is not retained by this object.
     */
    private val context = context.applicationContext
    /**
     * The !! makes construction throw if the system returns no NotificationManager.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    override fun ensureChannel(language: FeedLanguage) {
        val ru = language == FeedLanguage.RU
        // Creating a channel that already exists updates its name and description, so calling this
        // after a language change relabels it.
        manager.createNotificationChannel(
            NotificationChannel(
                ARTICLE_CHANNEL_ID,
                if (ru) "Новые статьи" else "New articles",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = if (ru) {
                    "Публикации авторов и категорий из ваших подписок"
                } else {
                    "Articles from your followed authors and categories"
                }
                // A secure lock screen shows the public version instead of the title and body.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    override fun isAllowed(): Boolean {
        val runtimeAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // A channel that does not exist yet gives null importance, and null counts as allowed.
        val channelAllowed = manager.getNotificationChannel(ARTICLE_CHANNEL_ID)
            ?.importance != NotificationManager.IMPORTANCE_NONE
        return runtimeAllowed && enabled && channelAllowed
    }

    override fun show(
        push: ArticlePush,
        language: FeedLanguage,
    ) {
        ensureChannel(language)
        if (!isAllowed()) {
            return
        }
        val intent = Intent(
            context,
            MainActivity::class.java,
        ).apply {
            // An action unique to each session and article stops PendingIntent matching across
            // articles even though the request code is always 0, and FLAG_UPDATE_CURRENT refreshes
            // the extras when the same article is pushed again.
            action = "${context.packageName}.ARTICLE.${push.sessionId}.${push.articleId}"
            data = Uri.parse("elderel://article/${push.articleId}")
            putExtra("type", "articlePublished")
            putExtra("articleUUID", push.articleId)
            putExtra(PUSH_SESSION_EXTRA, push.sessionId)
            // An already running MainActivity is brought to the top and receives this intent
            // instead of a new copy being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Generic text shown on a secure lock screen, hiding the article title and body.
        val publicVersion = NotificationCompat.Builder(context, ARTICLE_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_article)
            .setContentTitle("Elderel")
            .setContentText(
                if (language == FeedLanguage.RU) "Новая статья" else "New article",
            )
            .build()
        val notification = NotificationCompat.Builder(context, ARTICLE_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_article)
            .setContentTitle(push.title)
            .setContentText(push.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(push.body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build()
        // Tag "article:<session>:<article>" with id 0 names the notification, so the same article
        // for the same session overwrites it, and setOnlyAlertOnce keeps that update silent.
        manager.notify("article:${push.sessionId}:${push.articleId}", 0, notification)
    }

    override fun clear() {
        // Only this app's active notifications on the article channel are cancelled, each by its
        // own tag and id.
        manager.activeNotifications
            .filter { it.notification.channelId == ARTICLE_CHANNEL_ID }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
