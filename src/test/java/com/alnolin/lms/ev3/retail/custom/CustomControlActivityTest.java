/*
 * Drives the custom control pad through its UI. openPad reaches the pad from model selection, tap
 * and add place widgets from the picker, editor and drag change them, and layout reports the grid
 * as sorted text. The grid is taken as 4 columns by 5 rows, and x and y turn cell positions into
 * pixels. After each step, idle advances the main looper two seconds so that posted work and page
 * scrolls run. The tests read saved pads back through ModelDatabase. padRunsOnTheBrick connects to
 * a bonded Ev3Brick after ConnectBrickTest.newProcess, and tearDown always resets the Bluetooth
 * singletons.
 */
package com.alnolin.lms.ev3.retail.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.bluetooth.ConnectBrickTest;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCVarWriteWidget;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import standin.BrickBluetooth;
import standin.Ev3Brick;

/** The custom control pad as a user has it from model selection: edit, save and load, run on the brick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})
public class CustomControlActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens model selection, turns to the page and taps its image: the pad it opens. */
    private static CustomControlActivity openPad(int page) {
        SelectModelActivity select = Robolectric.buildActivity(SelectModelActivity.class).setup().get();
        ViewPager pager = select.findViewById(R.id.model_pager);
        // Without a smooth scroll the page becomes current at once.
        pager.setCurrentItem(page, false);
        idle();
        ((ViewGroup) shown(pager)).getChildAt(0).performClick();
        idle();
        Intent next;
        do {
            // If no intent with a component remains, next is null and the test fails on
            // getComponent.
            next = shadowOf(select).getNextStartedActivity();   // past the permission request
        } while (next.getComponent() == null);
        // The pad is built from the started intent, so a saved page's model id reaches it.
        CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class, next).setup().get();
        idle();
        return pad;
    }

    /** The page a pager is on. */
    private static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page is shown when its left edge equals the current index times the pager width,
            // for example page 2 at 2 × width. Decor children are skipped.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()
                    && !((ViewPager.LayoutParams) page.getLayoutParams()).isDecor) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static float x(CustomControlGrid grid, float col) {
        // col counts quarters of the width: col 2.25 on a 400 px grid gives 2.25 × 400 / 4 = 225
        // px.
        return col * grid.getWidth() / 4;
    }

    private static float y(CustomControlGrid grid, float row) {
        // row counts fifths of the height: row 4.25 on a 500 px grid gives 425 px.
        return row * grid.getHeight() / 5;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both event times are now, and the event goes straight to the view's dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void tap(CustomControlGrid grid, int col, int row) {
        // Adding .5 to col and row hits the centre of the cell.
        touch(grid, MotionEvent.ACTION_DOWN, x(grid, col + .5f), y(grid, row + .5f));
        touch(grid, MotionEvent.ACTION_UP, x(grid, col + .5f), y(grid, row + .5f));
        idle();
    }

    /** In the open picker: turns the pages, taps the page's view (a port) if any, then Add. */
    private static void add(CustomControlActivity pad, int pages, int view) {
        View picker = pad.getSupportFragmentManager().findFragmentByTag("frag_picker").getView();
        // Each next click turns the picker one page.
        for (int i = 0; i < pages; i++) {
            picker.findViewById(R.id.btn_next).performClick();
            idle();
        }
        View page = shown((ViewPager) picker.findViewById(R.id.view_pager));
        // A view of 0 means no port is tapped, so the page's default port is kept.
        if (view != 0) {
            page.findViewById(view).performClick();
        }
        page.findViewById(R.id.btn_add).performClick();
        idle();
    }

    private static View editor(CustomControlActivity pad) {
        return pad.getSupportFragmentManager().findFragmentByTag("frag_edit").getView();
    }

    /** Long press on a cell, then the drag shadow dropped at x, y. */
    private static void drag(CustomControlGrid grid, int col, int row, float x, float y) {
        touch(grid, MotionEvent.ACTION_DOWN, x(grid, col + .5f), y(grid, row + .5f));
        idle();
        // The long press started a local drag. Its local state, read from the view root, is what
        // the drop events carry so the grid treats them as this drag.
        Object slot = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(grid, "getViewRootImpl"), "mLocalDragState");
        // Started, drop and ended are dispatched in that order at the same point, as one drag
        // would deliver them.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(slot).build());
        }
    }

    /** The widgets on the grid: view class and cell, sorted. */
    private static String layout(CustomControlGrid grid) {
        // A TreeSet sorts the entries, so the string does not depend on child order.
        TreeSet<String> widgets = new TreeSet<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            GridWidget widget = (GridWidget) grid.getChildAt(i);
            // The cell comes from the grid's location map, keyed by the widget's object id.
            GridPosition at = grid.getWidgetLocations().get(widget.getWidgetObjectId());
            widgets.add(widget.getClass().getSimpleName() + " " + at.col + "," + at.row);
        }
        return widgets.toString();
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        // The cursor is closed after counting, so callers can count a query inline.
        cursor.close();
        return n;
    }

    @After
    public void tearDown() {
        // Runs after every test, whether or not the test connected.
        ConnectBrickTest.endProcess();
    }

    @Test
    public void padIsPlacedEditedSavedAndReopened() {
        CustomControlActivity pad = openPad(1);
        CustomControlGrid grid = pad.findViewById(R.id.custom_control_grid);
        // Tapping a free cell opens the picker for that cell.
        tap(grid, 0, 0);
        add(pad, 2, 0);                                   // vertical slider
        tap(grid, 3, 0);
        add(pad, 8, R.id.btn_c);                          // touch sensor on port 3
        tap(grid, 1, 2);                                  // the slider's editor: motor B, not inverted
        editor(pad).findViewById(R.id.btn_b).performClick();
        ((CompoundButton) editor(pad).findViewWithTag("motor_toggle_button")).setChecked(false);
        pad.onBackPressed();                              // closes the editor, keeping the edits
        idle();
        pad.onBackPressed();                              // leaves, saving the pad
        idle();
        assertTrue(pad.isFinishing());
        Cursor models = new ModelDatabase(pad).queryModels();
        // Exactly one model row, with a non-empty preview image.
        assertTrue(models.moveToFirst());
        assertTrue(models.getBlob(models.getColumnIndex(ModelDatabase.COL_PREVIEW_IMG)).length > 0);
        assertEquals(1, count(models));

        CustomControlActivity reopened = openPad(2);      // the saved pad's page
        CustomControlGrid grid2 = reopened.findViewById(R.id.custom_control_grid);
        // Both widgets keep their cells after the reload.
        assertEquals("[CustomTouchSensorView 3,0, CustomVerticalSliderView 0,0]", layout(grid2));
        // Cell 1,2 lies inside the slider's area, so this opens the slider's editor.
        tap(grid2, 1, 2);
        assertTrue(((CompoundButton) editor(reopened).findViewById(R.id.btn_b)).isChecked());
        assertFalse(((CompoundButton) editor(reopened).findViewWithTag("motor_toggle_button")).isChecked());
        reopened.onBackPressed();
        idle();
        tap(grid2, 3, 0);
        assertTrue(((CompoundButton) editor(reopened).findViewById(R.id.btn_c)).isChecked());
    }

    @Test
    public void deleteAfterRecreationSavesTheRestOnce() {
        ModelDatabase db = new ModelDatabase(RuntimeEnvironment.getApplication());
        // A model is inserted directly with two controls. The one at cell 3,0 is the one deleted
        // below.
        long id = db.insertModel(new byte[] {1});
        db.insertControl(id, 1, 0, 0, "{\"type\":1,\"id\":\"1_5\",\"motorPort1\":3,\"m1Brake\":false,\"m1Invert\":false}");
        db.insertControl(id, 7, 0, 3, "{\"type\":7,\"id\":\"7_6\",\"sensorPort1\":0}");
        ActivityController<CustomControlActivity> controller = Robolectric.buildActivity(CustomControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomControlActivity.class).putExtra("extra_model_id", id)).setup();
        // recreate destroys the activity and builds a new one from its saved state.
        CustomControlActivity pad = controller.recreate().get();   // e.g. a configuration change
        idle();
        CustomControlGrid grid = pad.findViewById(R.id.custom_control_grid);
        tap(grid, 3, 0);
        editor(pad).findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals("[CustomVerticalSliderView 0,0]", layout(grid));
        pad.onBackPressed();
        idle();
        Cursor models = db.queryModels();
        assertTrue(models.moveToFirst());
        // One control and one model remain, so saving after recreation neither duplicates the
        // model nor keeps the deleted control.
        assertEquals(1, count(db.queryControls(models.getLong(models.getColumnIndex(ModelDatabase.COL_ID)))));
        assertEquals(1, count(models));
    }

    @Test
    public void draggedWidgetLandsOnTheFreeCellUnderTheFinger() {
        CustomControlActivity pad = openPad(1);
        CustomControlGrid grid = pad.findViewById(R.id.custom_control_grid);
        tap(grid, 0, 0);
        add(pad, 2, 0);                                   // vertical slider, columns 0-1, rows 0-3
        tap(grid, 3, 0);
        add(pad, 8, 0);                                   // touch sensor
        // The point at 2.25, 4.25 lies in cell 2,4, which is free, so the widget moves there.
        drag(grid, 3, 0, x(grid, 2.25f), y(grid, 4.25f)); // top left quarter of cell 2,4
        assertEquals("[CustomTouchSensorView 2,4, CustomVerticalSliderView 0,0]", layout(grid));
        drag(grid, 2, 4, x(grid, 1.75f), y(grid, 1.75f)); // onto the slider: stays
        assertEquals("[CustomTouchSensorView 2,4, CustomVerticalSliderView 0,0]", layout(grid));
    }

    @Test
    public void padRunsOnTheBrick() throws Exception {
        ConnectBrickTest.newProcess();
        Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
        // Readings are set before connecting. Index 0 at 1 must turn the touch sensor on, and
        // index 1 at 25 must reach the IR view's intensity.
        brick.setSensorValue(0, 1f);
        brick.setSensorValue(1, 25f);
        CustomControlActivity pad = openPad(1);
        CustomControlGrid grid = pad.findViewById(R.id.custom_control_grid);
        tap(grid, 0, 0);
        add(pad, 2, 0);                                   // vertical slider
        tap(grid, 3, 0);
        add(pad, 8, 0);                                   // touch sensor on port 1
        tap(grid, 3, 1);
        add(pad, 9, R.id.btn_b);                          // IR sensor on port 2
        tap(grid, 2, 2);
        add(pad, 0, 0);                                   // joystick, columns 2-3, rows 2-3

        // In this state the edit button connects, uploads the program and starts it.
        pad.findViewById(R.id.edit).performClick();
        new ServiceHost().await(() -> "/mnt/ramdisk/prjs/mobile.rbf".equals(brick.getRunningProgram()));
        ProgramCompiler compiler = ReflectionHelpers.getField(pad, "commandBuilder");
        // The uploaded file equals the compiler's program bytes.
        assertArrayEquals(compiler.getProgramBytes(), brick.getFiles().get("/mnt/ramdisk/prjs/mobile.rbf"));

        List<WidgetObject> widgets = ReflectionHelpers.getField(pad, "widgets");
        // widgets follow the order they were added: slider, touch sensor, IR, joystick.
        I_RCVarWriteWidget slider = (I_RCVarWriteWidget) widgets.get(0);
        touch(grid, MotionEvent.ACTION_DOWN, x(grid, 1), y(grid, 2));   // the thumb, moved up
        touch(grid, MotionEvent.ACTION_MOVE, x(grid, 1), y(grid, 2) - 50);
        // Moving the thumb 50 px up writes a non-zero value.
        assertTrue(slider.getWriteVarValues()[0] != 0);
        // Waits until the brick's global at the slider's allocated index holds the same value.
        new ServiceHost().await(() -> brick.getProgramGlobals()[slider.getWriteVarAllocations()[0]] == slider.getWriteVarValues()[0]);
        touch(grid, MotionEvent.ACTION_MOVE, x(grid, 1), 0);             // to the top: full speed, not past it
        // Dragging to the very top keeps the value within ±100.
        assertTrue(Math.abs(slider.getWriteVarValues()[0]) <= 100);
        View stick = grid.getChildAt(3);                  // the joystick's thumb, pushed forward by a second finger
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f);
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth() / 2f, stick.getHeight() / 2f - 30);
        assertTrue(((I_RCVarWriteWidget) widgets.get(3)).getWriteVarValues()[0] != 0);
        View touchSensor = grid.getChildAt(1), ir = grid.getChildAt(2);
        // Readings flow back from the brick: the touch sensor shows its on drawable, and the IR
        // view's intensity becomes 25.
        new ServiceHost().await(() -> shadowOf(touchSensor.getBackground()).getCreatedFromResId() == R.drawable.contactsensor_on
                && (Float) ReflectionHelpers.getField(ir, "intensity") == 25f);

        pad.findViewById(R.id.edit).performClick();       // stop
        // Stopping leaves no program running and disconnects the client.
        new ServiceHost().await(() -> brick.getRunningProgram() == null);
        assertFalse(Ev3Client.getInstance().isConnected());
    }
}
