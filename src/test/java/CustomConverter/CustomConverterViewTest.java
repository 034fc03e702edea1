/*
 * Starts the real application once, finds its main window and drives the view through reflection.
 * Tests swap the view's private file choosers for a Chooser that approves at once, set its private
 * option buttons, press its buttons on the event dispatch thread, then read its private motion
 * tables back. The helpers build on each other: convert calls load, and save writes the converted
 * table. All tests share the one static view, and the @TempDir folder holds the files they write.
 */
package CustomConverter;

import static CustomConverter.TestMotions.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Drives the running program's window: its load, convert, save and test buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomConverterViewTest {

    /**
     * Names are encoded in this charset when files are built, so the loader can read back the same
     * strings the assertions expect.
     */
    static final Charset MS932 = Charset.forName("MS932");
    /**
     * Set once by start and shared by every test, so a test sees whatever selections and tables
     * the tests before it left.
     */
    static CustomConverterView view;

    /**
     * JUnit gives each test a new empty folder here; convert and save write dance.vmd and the
     * converted file into it.
     */
    @TempDir
    File dir;

    /** Stands in for the file dialogs: approves at once with the file and filter it holds. */
    static class Chooser extends JFileChooser {
        /**
         * filter is typed Object because it comes from field; null leaves the chooser's default
         * filter in place.
         */
        Chooser(File file, Object filter) {
            setSelectedFile(file);
            if (filter != null) setFileFilter((FileFilter) filter);
        }

        /**
         * Returning APPROVE_OPTION without showing anything lets the view take the preset file as
         * if it had been picked.
         */
        @Override
        public int showOpenDialog(Component parent) {
            return APPROVE_OPTION;
        }

        /**
         * The save dialog approves the same way, so the view takes the preset filter.
         */
        @Override
        public int showSaveDialog(Component parent) {
            return APPROVE_OPTION;
        }
    }

    /**
     * Polls every 100 ms for up to 200 rounds, about 20 seconds, for a showing frame titled
     * CustomConverter, so the window may appear after main returns; the main view is taken only
     * once that frame is found.
     */
    @BeforeAll
    static void start() throws Exception {
        CustomConverterApp.main(new String[0]);
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && "CustomConverter".equals(f.getTitle())) {
                    view = (CustomConverterView) CustomConverterApp.getApplication().getMainView();
                }
            }
        }
        assertNotNull(view, "main window titled CustomConverter");
    }

    /**
     * Every button, table and filter the tests touch is read this way, so renaming a view field
     * breaks these tests at run time, not at compile time.
     */
    static Object field(String name) throws Exception {
        Field f = CustomConverterView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    /**
     * invokeAndWait runs doClick on the event dispatch thread and blocks until it returns, so the
     * next assertion sees the state the click left.
     */
    static void click(String button) throws Exception {
        AbstractButton b = (AbstractButton) field(button);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /**
     * Used to put a Chooser in place of one of the view's file dialogs before a button is clicked.
     */
    static void set(String name, Object value) throws Exception {
        Field f = CustomConverterView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    /** Loads file with the load button. */
    static VmdData load(File file) throws Exception {
        set("vmdLoadFileChooser", new Chooser(file, null));
        click("loadButton");
        // Returns the table read straight from the view's field after the click.
        return (VmdData) field("vmdTable");
    }

    /** Saves motion, loads it with the load button and converts it with only the given options on. */
    VmdData convert(VmdData motion, String... options) throws Exception {
        // The motion goes through a real file, so the conversion starts from what the load button
        // read, not from the object passed in.
        File file = new File(dir, "dance.vmd");
        motion.saveVmdFile(file);
        load(file);
        // Resets all options first, every check box off and the first upper and lower body radio
        // buttons on, so only the named options differ; without it a choice from an earlier test
        // would carry over in the shared view.
        for (String off : new String[] {"checkBoxEye", "checkBoxEyeHL", "checkBoxNeck", "radioButtonUB1", "radioButtonLB1"}) {
            ((AbstractButton) field(off)).setSelected(!off.startsWith("check"));
        }
        for (String on : options) ((AbstractButton) field(on)).setSelected(true);
        click("convertButton");
        // A finished conversion disables the convert button, so this fails if the click did not
        // complete one.
        assertFalse(((AbstractButton) field("convertButton")).isEnabled());
        return (VmdData) field("convertedTable");
    }

    /** Checks what both load tests' files hold alike and returns the 上半身 key for the rest. */
    static KeyFrame assertLoaded(VmdData vmd) {
        assertEquals("Vocaloid Motion Data 0002", vmd.headerName);
        assertEquals("テストモデル", vmd.modelName);
        KeyFrame k = vmd.motionFrames[0];
        assertEquals("上半身", k.name);
        assertEquals(5, k.frame);
        // 20 and 107 are the first and last of the 64 extra bytes, so both ends of that block are
        // checked.
        assertEquals(20, k.etc[0]);
        assertEquals(107, k.etc[63]);
        assertEquals("まばたき", vmd.morphFrames[0].name);
        assertEquals(0.5f, vmd.morphFrames[0].factor);
        return k;
    }

    /**
     * Compares position only on y and rotation only on z and w, within 1e-4, while the 64 extra
     * bytes must match exactly; only the first morph frame is compared.
     */
    static void assertSameMotion(VmdData expected, VmdData actual) {
        assertEquals(expected.headerName, actual.headerName);
        assertEquals(expected.modelName, actual.modelName);
        assertEquals(expected.motionFrames.length, actual.motionFrames.length);
        for (int i = 0; i < expected.motionFrames.length; i++) {
            KeyFrame e = expected.motionFrames[i], a = actual.motionFrames[i];
            assertEquals(e.name, a.name);
            assertEquals(e.frame, a.frame);
            assertEquals(e.yPos, a.yPos, 1e-4);
            assertEquals(e.quat.z, a.quat.z, 1e-4);
            assertEquals(e.quat.w, a.quat.w, 1e-4);
            assertArrayEquals(e.etc, a.etc);
        }
        assertEquals(expected.morphFrames[0].name, actual.morphFrames[0].name);
        assertEquals(expected.morphFrames[0].factor, actual.morphFrames[0].factor, 1e-6);
    }

    @Test
    @Order(1)
    void startShowsEveryControlWithItsTextFromTheBundle() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("CustomConverter.resources.CustomConverterView");
        for (String key : bundle.keySet()) {
            // Bundle keys have the form field.property: the text before the first dot names the
            // view field, so each key must match a field name.
            JComponent c = (JComponent) field(key.substring(0, key.indexOf('.')));
            if (key.endsWith(".border.title")) {
                assertEquals(bundle.getString(key), ((TitledBorder) c.getBorder()).getTitle(), key);
            } else if (key.endsWith(".foreground")) {
                // Foreground keys are checked against gray 128,128,128, not against the bundle's
                // value.
                assertEquals(new Color(128, 128, 128), c.getForeground(), key);
            } else {
                // getText is called by reflection because the controls are of several types with
                // no common type declaring it.
                String text = (String) c.getClass().getMethod("getText").invoke(c);
                assertFalse(text.isEmpty(), key);
                assertEquals(bundle.getString(key), text, key);
            }
        }
        assertSame(field("mainPanel"), view.getComponent());
        assertFalse(((AbstractButton) field("saveButton")).isEnabled());
    }

    @Test
    void loadsVmdFile() throws Exception {
        // 54 is the 30 byte header, 20 byte model name and 4 byte motion count; 111 is one motion
        // frame of a 15 byte name, 4 byte frame, 3 position floats, 4 rotation floats and 64 extra
        // bytes; then a 4 byte morph count and a 23 byte morph frame of name, frame and weight.
        ByteBuffer b = ByteBuffer.allocate(54 + 111 + 4 + 23).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(MS932), 30));
        b.put(Arrays.copyOf("テストモデル".getBytes(MS932), 20));
        b.putInt(1).put(Arrays.copyOf("上半身".getBytes(MS932), 15)).putInt(5);
        // Position 1,2,3 and quaternion 0,0,0.6,0.8, of unit length since 0.36 + 0.64 = 1.
        b.putFloat(1).putFloat(2).putFloat(3).putFloat(0).putFloat(0).putFloat(0.6f).putFloat(0.8f);
        byte[] etc = new byte[64];
        etc[0] = 20;
        etc[63] = 107;
        b.put(etc);
        b.putInt(1).put(Arrays.copyOf("まばたき".getBytes(MS932), 15)).putInt(7).putFloat(0.5f);
        // The upper case extension checks that the label shows the name exactly as given.
        File file = new File(dir, "dance.VMD");
        Files.write(file.toPath(), b.array());

        VmdData vmd = load(file);
        KeyFrame k = assertLoaded(vmd);
        assertEquals(2, k.yPos);
        assertEquals(0.6f, k.quat.z);
        assertEquals(0.8f, k.quat.w);
        assertArrayEquals(etc, k.etc);
        assertEquals(7, vmd.morphFrames[0].frame);
        assertEquals("dance.VMD", ((javax.swing.JLabel) field("labelFileNameField")).getText());
        assertTrue(((AbstractButton) field("convertButton")).isEnabled());

        // a file that cannot be read leaves nothing to convert or save
        load(new File(dir, "missing.vmd"));
        assertFalse(((AbstractButton) field("convertButton")).isEnabled());
        assertFalse(((AbstractButton) field("saveButton")).isEnabled());
    }

    @Test
    void loadsCsvFile() throws Exception {
        // 0x14 and 6B are 20 and 107, with 62 zero pairs between them, making the 64 extra bytes
        // in hex.
        String etc = "0x14" + "00".repeat(62) + "6B";
        File file = new File(dir, "dance.csv");
        // CRLF lines: a header with an extra field after the comma, model name, motion count, one
        // frame row with spaces after its commas, morph count, one morph row and two more zero
        // counts.
        Files.write(file.toPath(), String.join("\r\n", "Vocaloid Motion Data 0002,ignored", "テストモデル", "1",
                "上半身, 5, 1.0, 2.0, 3.0, 0.0, 0.0, 90.0, " + etc, "1", "まばたき,7,0.5", "0", "0").getBytes(MS932));

        KeyFrame k = assertLoaded(load(file));
        assertEquals(3, k.zPos);
        assertEquals(0, k.quat.x, 1e-6);
        // The row gives rotation in degrees, here 90 about z, which must come out as a quaternion
        // with z = w = sin 45° ≈ 0.7071.
        assertEquals(0.7071f, k.quat.z, 1e-4);
        assertEquals(0.7071f, k.quat.w, 1e-4);
    }

    @Test
    void lowerBodySplitBuildsTwoLowerBones() throws Exception {
        // Upper body at 10 and lower body at -10 degrees about X with LB2 chosen; センター checks that
        // other bones pass through.
        VmdData out = convert(motion(bone("上半身", 0, 10, 0, 0), bone("下半身", 0, -10, 0, 0),
                bone("センター", 0, 0, 0, 0)), "radioButtonLB2");
        List<KeyFrame> lower = track(out, "下半身"), lower2 = track(out, "下半身２");
        assertEquals(1, lower.size());
        assertEquals(1, lower2.size());
        assertAngles(-10, 0, 0, lower.get(0).quat);
        // a quarter of the way from lower to upper, relative to the first lower bone
        assertAngles(5, 0, 0, lower2.get(0).quat);
        assertAngles(10, 0, 0, track(out, "上半身").get(0).quat);
        assertEquals(1, track(out, "センター").size());

        // a lower body keyed later than the upper body holds its first key before it
        out = convert(motion(bone("上半身", 0, 10, 0, 0), bone("下半身", 4, -10, 0, 0)), "radioButtonLB2");
        assertEquals(List.of(0, 4), track(out, "下半身").stream().map(k -> k.frame).toList());
        assertAngles(-10, 0, 0, track(out, "下半身").get(0).quat);
    }

    @Test
    void upperBodyThreeWaySplitChainsBackToTheUpperRotation() throws Exception {
        // Upper body turns from 10 to 20 between frames 0 and 10, lower body from -10 to -30
        // between frames 0 and 20.
        VmdData out = convert(motion(bone("上半身", 0, 10, 0, 0), bone("上半身", 10, 20, 0, 0),
                bone("下半身", 0, -10, 0, 0), bone("下半身", 20, -30, 0, 0)), "radioButtonUB3");
        List<KeyFrame> u1 = track(out, "上半身"), u2 = track(out, "上半身２"), u3 = track(out, "上半身３");
        // the lower body's last key at 20 gives the upper bones a key there, not a second one at 10
        for (List<KeyFrame> t : List.of(u1, u2, u3)) {
            assertEquals(List.of(0, 10, 20), t.stream().map(k -> k.frame).toList());
        }
        // At frame 0 the upper body is 10 and the lower body -10; the chain's parts here are 0, 5
        // and 5, adding up to the upper body's 10.
        assertAngles(0, 0, 0, u1.get(0).quat);
        assertAngles(5, 0, 0, u2.get(0).quat);
        assertAngles(5, 0, 0, u3.get(0).quat);
        // at 10 the lower body lies halfway between its keys, at -20, so the first upper bone is at 0
        assertAngles(0, 0, 0, u1.get(1).quat);
        // At 20 the upper body holds its last key, 20, so the three bones multiplied in order must
        // give back that turn.
        assertAngles(20, 0, 0, u1.get(2).quat.copy().mul(u2.get(2).quat).mul(u3.get(2).quat));
        assertEquals(2, track(out, "下半身").size());
    }

    @Test
    void upperBodyTwoWaySplitReplacesTheUpperBody() throws Exception {
        // Turns on two axes, 10 about X and 30 about Y, so the product check covers more than a
        // single axis split.
        VmdData out = convert(motion(bone("上半身", 0, 10, 30, 0), bone("下半身", 0, -10, 0, 0)), "radioButtonUB2");
        List<KeyFrame> u1 = track(out, "上半身"), u2 = track(out, "上半身２");
        assertEquals(1, u1.size());
        assertEquals(1, u2.size());
        assertTrue(track(out, "上半身３").isEmpty());
        assertAngles(10, 30, 0, u1.get(0).quat.copy().mul(u2.get(0).quat));
    }

    @Test
    void eyeConversionClampsDownwardEyes() throws Exception {
        // -10 looks down and is raised to 0 while Y stays 5; 8 looks up and is kept.
        VmdData out = convert(motion(bone("両目", 0, -10, 5, 0), bone("両目", 10, 8, 5, 0)), "checkBoxEye");
        List<KeyFrame> eyes = track(out, "両目");
        assertEquals(2, eyes.size());
        assertAngles(0, 5, 0, eyes.get(0).quat);
        assertAngles(8, 5, 0, eyes.get(1).quat);
    }

    @Test
    void eyeConversionWithSingleEyesKeepsTheirSumAboveZeroAndReplacesThem() throws Exception {
        // Both eyes at 10 with the right eye at -30 sum to -20, so the right eye becomes -10 for a
        // sum of 0; the left eye at -5 sums to 5 and keeps its value.
        VmdData out = convert(motion(bone("両目", 0, 10, 0, 0), bone("右目", 0, -30, 0, 0), bone("左目", 0, -5, 0, 0)),
                "checkBoxEye");
        assertEquals(1, track(out, "右目").size());
        assertEquals(1, track(out, "左目").size());
        assertAngles(10, 0, 0, track(out, "両目").get(0).quat);
        assertAngles(-10, 0, 0, track(out, "右目").get(0).quat);
        assertAngles(-5, 0, 0, track(out, "左目").get(0).quat);
    }

    @Test
    void eyeHighlightTakesOnlyTheNegatedEyeX() throws Exception {
        // The right highlight's own key at 1,1,1 is dropped: the first highlight key comes out as
        // -10,0,0 from the eyes' 10,5,3, with Y and Z discarded.
        VmdData in = motion(bone("両目", 0, 10, 5, 3), bone("両目", 4, -6, 0, 0), bone("右目HL", 0, 1, 1, 1));
        VmdData out = convert(in, "checkBoxEyeHL");
        for (String name : new String[] {"右目HL", "左目HL"}) {
            List<KeyFrame> hl = track(out, name);
            assertEquals(2, hl.size());
            assertAngles(-10, 0, 0, hl.get(0).quat);
            assertAngles(-6, 0, 0, hl.get(1).quat);
        }
        assertEquals(2, track(out, "両目").size());
    }

    @Test
    void neckConversionMovesUpwardNeckTurnsToTheHead() throws Exception {
        // The neck's 20 up at frame 0 moves to the head, 5 + 20 = 25, leaving the neck at 0; the
        // neck's -20 at frame 10 stays, and the head gets a key there at its held 5.
        VmdData out = convert(motion(bone("頭", 0, 5, 0, 0), bone("首", 0, 20, 0, 0), bone("首", 10, -20, 0, 0)),
                "checkBoxNeck");
        List<KeyFrame> head = track(out, "頭"), neck = track(out, "首");
        assertEquals(2, head.size());
        assertEquals(2, neck.size());
        assertAngles(25, 0, 0, head.get(0).quat);
        assertAngles(0, 0, 0, neck.get(0).quat);
        assertAngles(5, 0, 0, head.get(1).quat);
        assertAngles(-20, 0, 0, neck.get(1).quat);
    }

    /** Saves the converted motion with the save button under the given filter. */
    File save(String filter) throws Exception {
        set("vmdSaveFileChooser", new Chooser(null, field(filter)));
        click("saveButton");
        // The view must write next to the loaded dance.vmd, adding _(変換済) and taking the first
        // three letters of the filter field's name, vmd or csv, as extension.
        return new File(dir, "dance_(変換済)." + filter.substring(0, 3));
    }

    @Test
    void savesVmdFile() throws Exception {
        // Turns on three axes, a nonzero Y position and a set extra byte, converted with every
        // option off, must come back unchanged through the file.
        VmdData in = motion(bone("上半身", 0, 10, 20, 30), bone("センター", 3, 0, 0, 45));
        in.motionFrames[0].yPos = 1.5f;
        in.motionFrames[0].etc[5] = 64;
        convert(in);
        File out = save("vmdFilter");
        // Two motion frames of 111 bytes and one 23 byte morph frame after the 54 byte head and
        // the 4 byte morph count.
        assertEquals(54 + 2 * 111 + 4 + 23, out.length());
        VmdData back = new VmdData();
        back.loadVmdFile(out);
        assertSameMotion(in, back);

        // saving a new load before converting it writes that motion, not the last conversion
        VmdData next = motion(bone("頭", 2, 0, 5, 0));
        next.saveVmdFile(new File(dir, "dance.vmd"));
        load(new File(dir, "dance.vmd"));
        save("vmdFilter");
        back.loadVmdFile(out);
        assertSameMotion(next, back);
    }

    @Test
    void savesCsvFile() throws Exception {
        VmdData in = motion(bone("上半身", 0, 10, 20, 30), bone("センター", 3, 0, 0, 45));
        // -2 and 127 check that a negative position and the largest signed byte survive the text
        // format.
        in.motionFrames[1].yPos = -2;
        in.motionFrames[1].etc[63] = 127;
        convert(in);
        File out = save("csvFilter");
        VmdData back = new VmdData();
        back.loadCsvFile(out);
        assertSameMotion(in, back);
    }

    @Test
    void testButtonPrintsTheAngleChecks() throws Exception {
        // Output is captured so the printed lines can be checked; the finally restores it even if
        // the click throws.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            click("testButton1");
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().trim().split("\\R");
        // The second expected line is computed here: a ZXY turn by 10,20,30 followed by a ZYX turn
        // by -10,-20,-30, read back as ZYX degrees.
        Matrix m = new Matrix();
        m.rotZXYR(new Angle3D(10, 20, 30).deg2rad());
        m.rotZYXR(new Angle3D(-10, -20, -30).deg2rad());
        Angle3D further = m.getAngleZYX().rad2deg();
        float[][] expected = {{10, 20, 30}, {further.x, further.y, further.z}, {0, 0, 90}};
        for (int i = 0; i < 3; i++) {
            assertTrue(lines[i].startsWith(i < 2 ? "MAngle:" : "QAngle:"), lines[i]);
            // Each prefix is 7 characters, so X, Y and Z follow it separated by commas, each to
            // match within 0.01.
            String[] v = lines[i].substring(7).split(",");
            for (int j = 0; j < 3; j++) assertEquals(expected[i][j], Float.parseFloat(v[j]), 0.01, lines[i]);
        }
    }
}
