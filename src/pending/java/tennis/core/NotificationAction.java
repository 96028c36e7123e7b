/*
 * Describes one notification action: its icon, title, intent, extras, remote inputs and flags. The
 * full constructor normalizes its inputs. The int constructor turns a resource id into an icon and
 * then delegates to it.
 */
package tennis.core;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationAction {

    public IconCompat icon;
    public int iconResId;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public final RemoteInput[] remoteInputs;
    public final boolean allowGeneratedReplies;
    public final int semanticAction;
    public final boolean showsUserInterface;
    public final boolean isContextual;
    public boolean enabled;

    public NotificationAction(IconCompat icon, CharSequence charSequence, PendingIntent actionIntent, Bundle bundle, RemoteInput[] remoteInputs, boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface, boolean showsUserInterface2, boolean isContextual) {
        this.enabled = true;
        this.icon = icon;
        // iconResId stays 0 unless an icon is present and its resolved type is 2.
        if (icon != null) {
            int type = icon.a;
            // When icon.a is -1, the type comes from IconTypeResolver; otherwise icon.a is used as
            // it is.
            int iconType = type == -1 ? IconTypeResolver.resolve(icon.b) : type;
            if (iconType == 2) {
                this.iconResId = icon.c();
            }
        }
        this.title = Text.sanitize(charSequence);
        this.actionIntent = actionIntent;
        // A null bundle is replaced by a new empty Bundle, so extras is never null.
        this.extras = bundle == null ? new Bundle() : bundle;
        this.remoteInputs = remoteInputs;
        this.allowGeneratedReplies = allowGeneratedReplies;
        this.semanticAction = semanticAction;
        // The eighth argument, although named showsUserInterface, is what sets enabled; the ninth
        // argument sets the showsUserInterface field.
        this.enabled = showsUserInterface;
        this.showsUserInterface = showsUserInterface2;
        this.isContextual = isContextual;
    }

    public NotificationAction(int iconResId, CharSequence title, PendingIntent intent, Bundle extras, RemoteInput[] remoteInputs, boolean allowGeneratedReplies, int semanticAction, boolean enabled, boolean showsUserInterface, boolean isContextual) {
        // A resource id of 0 passes a null icon; any other id is turned into an IconCompat with
        // IconCompat.b.
        this(iconResId == 0 ? null : IconCompat.b(iconResId, ""), title, intent, extras, remoteInputs, allowGeneratedReplies, semanticAction, enabled, showsUserInterface, isContextual);
    }
}
