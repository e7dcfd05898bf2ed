/*
 * Tests GCMIntentService end to end under Robolectric. The push helper broadcasts a GCM receive
 * intent and lets GCMBroadcastReceiver start the service. It then runs the service by hand and
 * returns the notification posted under tag idPartida and id 1. SharedPreferences edits last for
 * the rest of a test, so each later push in that test sees them, and the order of edits and pushes
 * matters.
 */
package aul.irm.ahoraCaigo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file whose keys (tono, vibracion, luminoso, sonido, campana, notis)
     * change what the service posts.
     */
    private final SharedPreferences settings = app.getSharedPreferences("triviados", Context.MODE_PRIVATE);

    /** Broadcasts a GCM push as Android delivers it, runs the service that the receiver starts and returns its notification. */
    private Notification push(String idPartida, String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("mensaje", "Tu turno").putExtra("idPartida", idPartida).putExtra("idUsuario", "3")
                .putExtra("nombreContrincante", "").putExtra("ding", "0");
        // Extras come in name/value pairs that override the defaults; a null value stores a null
        // extra, and an odd count throws.
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(push);
        // The broadcast is only delivered when the main looper runs; without this, no service
        // would have started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built with the started intent and onHandleIntent is called directly, so
        // the wake-lock checks around it see what the service itself did.
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Gives null when the service posted nothing for this tag.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(idPartida, 1);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushBecomesNotificationThatOpensPantallaSplash() throws Exception {
        // The message is used as a format string with the opponent's name as its argument.
        Notification n = push("7", "mensaje", "%s te reta", "nombreContrincante", "Ana", "datosPartida", "{}");
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana te reta", text(n));
        assertEquals("Ana te reta", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + text(n));
        // Sending the content intent records a started activity, which is then built to show that
        // PantallaSplash opens.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Activity opened = Robolectric.buildActivity(PantallaSplash.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("Opened: " + opened.getLocalClassName() + " " + opened.getIntent().getExtras());
    }

    @Test
    public void settingsRuleSoundVibrationLightsAndWhetherToShow() {
        // With no settings saved, sound, vibration and lights are all defaults: 1 + 2 + 4 = 7.
        assertEquals(7, push("1").defaults);
        // A tone of the literal string "null" and vibration off leave only lights (4) and no
        // sound.
        settings.edit().putString("tono", "null").putString("vibracion", "0").commit();
        Notification n = push("2");
        assertEquals(Notification.DEFAULT_LIGHTS, n.defaults);
        assertNull(n.sound);
        // Vibration is still off from the earlier edit; a tone URI becomes the sound, and with
        // lights off defaults is 0.
        settings.edit().putString("tono", "content://tono").putString("luminoso", "0").commit();
        n = push("3");
        assertEquals(0, n.defaults);
        assertEquals("content://tono", n.sound.toString());
        // Sound off drops the tone. With campana off, a push whose ding is 1 is not shown, but a
        // null ding still is.
        settings.edit().putString("sonido", "0").putString("campana", "0").commit();
        assertNull(push("4").sound);
        assertNull(push("5", "ding", "1"));
        assertNotNull(push("7", "ding", null));
        settings.edit().putString("notis", "0").commit();
        assertNull(push("6"));
    }

    @Test
    public void textIsAStringResourceOrLiteralWithNameAndEscapes() {
        // A message that names a string resource shows that resource's text.
        assertEquals(app.getString(R.string.app_name), text(push("1", "mensaje", "app_name")));
        // A blank name leaves the message unformatted, and a null name does the same.
        assertEquals("Hola %s", text(push("2", "mensaje", "Hola %s", "nombreContrincante", " ")));
        // The extra holds a literal backslash-u escape, which the service turns into é.
        assertEquals("Café", text(push("3", "mensaje", "Caf\\u00e9")));
        assertEquals("Aviso", text(push("4", "mensaje", "Aviso", "nombreContrincante", null)));
    }

    @Test
    public void gameExtrasAndRequestCodes() {
        Notification older = push("1", "datosPartida", "d");
        Intent game = tap(older);
        assertEquals(PantallaSplash.class.getName(), game.getComponent().getClassName());
        assertEquals("1 3 d", game.getStringExtra("ID_PARTIDA") + " " + game.getStringExtra("ID_JUGADOR") + " " + game.getStringExtra("datosPartida"));
        assertEquals(2, shadowOf(older.contentIntent).getRequestCode());
        // The same idPartida reuses tag and id 1, so the newer notification replaces the older;
        // the request codes are 2 and then 3.
        Notification newer = push("1", "mensaje", "nuevo");
        assertEquals(3, shadowOf(newer.contentIntent).getRequestCode());
        assertEquals(List.of(newer), shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        // A game id or game data of "0" or blank is left out of the tap intent; the player id is
        // always there.
        assertEquals(Set.of("ID_JUGADOR"), tap(push("0", "datosPartida", "0")).getExtras().keySet());
        Notification blank = push(" ", "datosPartida", " ");
        assertEquals(Set.of("ID_JUGADOR"), tap(blank).getExtras().keySet());
        assertEquals(1, shadowOf(blank.contentIntent).getRequestCode());
    }

    @Test
    public void otherMessageTypesShowNothing() {
        // Any message_type other than a plain message posts nothing.
        assertNull(push("1", "message_type", "deleted_messages"));
        assertNull(push("2", "message_type", "send_error"));
    }

    @Test
    public void gameDataGoesToNativeSideOnlyWhenThereIsSome() {
        push("1", "datosPartida", "0");
        push("2", "datosPartida", "");
        push("3", "datosPartida", "d");
        // Only real game data reaches the native side, as JSON under the RefrescarSelector name.
        assertEquals("RefrescarSelector {\"datosPartida\":\"d\"}", ShadowLog.getLogsForTag("AndroidNDKHelper").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("AndroidNDKHelper").size());
    }

    @Test
    public void appStartsOnPantallaSplashWithManifestPermissions() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PantallaSplash.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(PantallaSplash.class, launch).setup();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Manifest here is the app's own generated class, since android.Manifest is not imported;
        // the two custom permissions are checked in their declared order.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertEquals(Manifest.permission.RECEIVE_ADM_MESSAGE, info.permissions[1].name);
        assertTrue(List.of(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
