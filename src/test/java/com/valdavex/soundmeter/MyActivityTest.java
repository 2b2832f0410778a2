/*
 * Drives MyActivity under Robolectric with a fake microphone whose loudness each test sets through
 * peak. Tests store the calibration offset in default shared preferences before building the
 * activity. They then advance the main looper's clock so the activity's timed polls run. Finally
 * they check views, the graph's last point through reflection, toasts, dialogs and the intents the
 * activity started.
 */
package com.valdavex.soundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    /** Peak of the sine that the microphone hears; 0 is silence. */
    private short peak;

    @Before
    public void feedMicrophone() {
        // Installed before each test, so every AudioRecord the activity creates reads from this
        // source rather than hardware.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int k = 0; k < size; k++) {
                    // A quarter-turn per sample makes the samples cycle 0, peak, 0 (sin π rounds
                    // away), -peak, so SoundMeter's largest absolute value is exactly peak, e.g.
                    // 32767.
                    data[offset + k] = (short) Math.round(peak * Math.sin(Math.PI / 2 * k));
                }
                return size;
            }
        });
    }

    private static ActivityController<MyActivity> start(int storedOffset) {
        // commit() writes synchronously, so the offset is stored before the activity is created
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("calibr", storedOffset).commit();
        return Robolectric.buildActivity(MyActivity.class).setup();
    }

    private static void wait(int millis) {
        // Advances the main looper's clock by millis and runs every task that comes due; 0 runs
        // only what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static String text(MyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest level words: Robolectric's ViewAnimator shadow never moves the index that getNextView reads. */
    private static String words(MyActivity activity) {
        TextSwitcher switcher = (TextSwitcher) activity.findViewById(R.id.switcher);
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    private static double lastGraphValue(MyActivity activity) {
        // Reads private state by name: MyActivity's graphSeries, and the values list and valueY
        // field of the stub graph classes, so renaming any of them breaks these tests.
        List<?> values = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "graphSeries"), "values");
        return ReflectionHelpers.getField(values.get(values.size() - 1), "valueY");
    }

    /** Turns the picker as a user would, so that its listener hears the change. */
    private static void turnPicker(MyActivity activity, int value) {
        // NumberPicker.setValue does not notify the OnValueChangeListener; setValueInternal with
        // true does.
        ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.picker), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void startShowsTheScreenWithTheStoredOffset() {
        MyActivity activity = start(7).get();
        wait(0);

        assertNotNull(activity.getSupportActionBar());
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.settings));
        assertEquals(activity.getString(R.string.zero), words(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.calibrate_wrapper).getVisibility());
        // The picker shows 30 minus the offset: stored 7 gives 23.
        assertEquals(23, ((NumberPicker) activity.findViewById(R.id.picker)).getValue());
    }

    @Test
    public void measureShowsAveragedLevelsAndGraphsThem() {
        MyActivity activity = start(5).get();
        peak = 32767;
        // 900 ms gives three polls; each keeps 0.7 of the last value and adds 0.3 of the level,
        // e.g. 24 * 0.7 + 24 = 40.8.
        wait(900);
        // Three polls at level 80: 24, 40.8, 52.56.
        assertEquals("58", text(activity, R.id.volumelevel));
        // The shown level and the graph add the offset 5 (52.56 + 5 = 57.56, shown 58); this field
        // shows the value without it.
        assertEquals("53", text(activity, R.id.settingsdb));
        assertEquals(57.56, lastGraphValue(activity), 1e-9);

        peak = 0;
        wait(300);
        // One silent poll: 52.56 * 0.7 = 36.792, plus 5 gives 41.792, shown 42.
        assertEquals("42", text(activity, R.id.volumelevel));
        assertEquals("37", text(activity, R.id.settingsdb));
        assertEquals(41.792, lastGraphValue(activity), 1e-9);
    }

    @Test
    @Config(instrumentedPackages = "com.valdavex.soundmeter")
    public void levelWordsGoByTensAtMostEveryTwoSecondsWhileResumed() {
        ActivityController<MyActivity> controller = start(-15);
        MyActivity activity = controller.get();
        peak = 32767;
        // Forty polls bring the smoothed value to about 80, so the shown level sits near 80 - 15 =
        // 65.
        wait(12000);
        // Near 65: the words of 60 to 79 are those at index 5.
        assertEquals(activity.getString(R.string.fifty), words(activity));
        peak = 0;
        wait(300);
        // One silent poll: about 80 * 0.7 = 56, minus 15 is 41, so the words drop at once.
        assertEquals(activity.getString(R.string.forty), words(activity));
        wait(300);
        // The next poll gives 56 * 0.7 - 15 = 24.2, but the words changed under two seconds ago,
        // so they stay.
        assertEquals("held for two seconds", activity.getString(R.string.forty), words(activity));
        wait(12000);
        // Near -15: below 0 gives index 0.
        assertEquals(activity.getString(R.string.zero), words(activity));

        // No polls run while paused and stopped, so the level stays at the silent -15 though the
        // microphone is loud.
        controller.pause().stop();
        peak = 32767;
        wait(900);
        assertEquals("-15", text(activity, R.id.volumelevel));
        controller.restart().resume();
        wait(300);
        // One poll after resuming: 0.3 * 80 = 24 on top of about 0, minus 15, gives 9.
        assertEquals("9", text(activity, R.id.volumelevel));
    }

    @Test
    public void calibrateStoresThePickedOffsetForTheNextStart() {
        MyActivity activity = start(0).get();
        shadowOf(activity).clickMenuItem(R.id.settings);
        wait(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calibrate_wrapper).getVisibility());
        assertEquals(1, activity.findViewById(R.id.fade).getAlpha(), 0);
        String[] shown = ((NumberPicker) activity.findViewById(R.id.picker)).getDisplayedValues();
        // Index i shows offset 30 - i, so turning the picker to 20 below means offset 10.
        assertEquals("+ 30", shown[0]);
        assertEquals("- 30", shown[60]);

        turnPicker(activity, 20);
        wait(300);
        // Silence gives level 0, so the shown value is the picked offset alone.
        assertEquals("10", text(activity, R.id.volumelevel));
        activity.findViewById(R.id.ok).performClick();
        wait(600);
        assertEquals(View.GONE, activity.findViewById(R.id.calibrate_wrapper).getVisibility());

        // Built without start(), so it reads what OK stored, not a value seeded by the test.
        MyActivity next = Robolectric.buildActivity(MyActivity.class).setup().get();
        wait(300);
        assertEquals("10", text(next, R.id.volumelevel));
        assertEquals(10, lastGraphValue(next), 0);
        assertEquals(activity.getString(R.string.ten), words(next));
    }

    @Test
    public void cancelBackAndSettingsAgainRestoreTheOffset() {
        MyActivity activity = start(0).get();
        // Each way of leaving calibration must drop the picked 10 and bring back the stored 0; the
        // third clicks Settings while the panel is open.
        Runnable[] undos = {
                () -> activity.findViewById(R.id.cancel).performClick(),
                activity::onBackPressed,
                () -> shadowOf(activity).clickMenuItem(R.id.settings)};
        for (Runnable undo : undos) {
            shadowOf(activity).clickMenuItem(R.id.settings);
            wait(600);
            turnPicker(activity, 20);
            undo.run();
            wait(600);
            assertEquals(View.GONE, activity.findViewById(R.id.calibrate_wrapper).getVisibility());
            assertEquals("0", text(activity, R.id.volumelevel));
        }
        // Back with the panel open only closed it; with the panel hidden, back finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotWritesAJpegOfTheScreen() {
        MyActivity activity = start(0).get();
        shadowOf(activity).clickMenuItem(R.id.screenshot);

        File[] files = new File(Environment.getExternalStorageDirectory(), "SoundMeter").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\dIMG\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(files[0].getPath());
        View screen = activity.findViewById(R.id.mainlinear);
        // The image must have the size of the mainlinear view.
        assertEquals(screen.getWidth(), image.getWidth());
        assertEquals(screen.getHeight(), image.getHeight());
        assertEquals(activity.getString(R.string.toast_screenshot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotThatCannotBeSavedSaysSo() throws Exception {
        MyActivity activity = start(0).get();
        // A file where the folder should be: the folder can't be made, so nothing can be written.
        new File(Environment.getExternalStorageDirectory(), "SoundMeter").createNewFile();
        shadowOf(activity).clickMenuItem(R.id.screenshot);

        assertEquals(activity.getString(R.string.toast_screenshot_failed), ShadowToast.getTextOfLatestToast());
    }

    private static String storePageOpenedBy(int item) {
        MyActivity activity = start(0).get();
        shadowOf(activity).clickMenuItem(item);
        // Robolectric records started activities instead of launching them; this takes the one the
        // menu item started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void rateOpensTheStorePage() {
        assertEquals("market://details?id=com.valdavex.soundmeter", storePageOpenedBy(R.id.rate));
    }

    @Test
    public void proVersionOpensItsStorePage() {
        assertEquals("market://details?id=com.valdavex.soundmeter_pro", storePageOpenedBy(R.id.pro));
    }

    @Test
    public void aboutShowsTheDialogUntilOk() {
        MyActivity activity = start(0).get();
        shadowOf(activity).clickMenuItem(R.id.about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(dialog).getMessage().toString());
        assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog's button handler dismisses through a message on the main looper, so that
        // message must run before isShowing is checked.
        wait(0);
        assertFalse(dialog.isShowing());
    }
}
