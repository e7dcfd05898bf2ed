package aul.irm.ahoraCaigo;

import android.app.Activity;

/**
 * The game's launcher activity, opened by a notification. The game itself is not part of this project.
 */
public class PantallaSplash extends Activity {
}
