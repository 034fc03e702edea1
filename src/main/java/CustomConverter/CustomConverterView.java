/*
 * Main window that loads a motion file in VMD or CSV form, runs the selected body-part converters
 * over it, and saves the result. The three button handlers share state through fields. Loading
 * fills vmdTable and filePath and enables the convert and save buttons. Converting copies vmdTable
 * into convertedTable, replaces the chosen bones in that copy with converter output and disables
 * itself. Saving writes convertedTable under a name derived from filePath, so save reads what the
 * last convert produced, or the loaded motion as it is while this load has not been converted.
 */
package CustomConverter;

import java.io.File;

import javax.swing.JFileChooser;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * アプリウィンドウ
 */
public class CustomConverterView extends FrameView {

    //vmdデータ
    private VmdData vmdTable;
    //変換後vmdデータ
    private VmdData convertedTable;
    //FileChooserのフィルター（vmdファイル）
    private javax.swing.filechooser.FileNameExtensionFilter vmdFilter = new javax.swing.filechooser.FileNameExtensionFilter("VMDファイル(*.vmd)", "vmd");
    //FileChooserのフィルター（csvファイル）
    private javax.swing.filechooser.FileNameExtensionFilter csvFilter = new javax.swing.filechooser.FileNameExtensionFilter("CSVファイル(*.csv)", "csv");
    //ファイルパス
    private String filePath = "";

    /**
     * コンストラクタ
     */
    public CustomConverterView(SingleFrameApplication app) {
        super(app);
        // Builds every control, wires the button handlers and installs mainPanel as the frame's
        // content; nothing is loaded yet, so convert and save start disabled.
        initComponents();
    }

    /**
     * コンポーネントの初期化と各イベントの設定
     */
    private void initComponents() {

        // Creates all controls before any is configured, because the panels and button groups
        // below refer to controls that must already exist.
        mainPanel = new javax.swing.JPanel();
        labelFileName = new javax.swing.JLabel();
        labelFileNameField = new javax.swing.JLabel();
        loadButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        panelEye = new javax.swing.JPanel();
        checkBoxEye = new javax.swing.JCheckBox();
        checkBoxEyeHL = new javax.swing.JCheckBox();
        panelNeck = new javax.swing.JPanel();
        checkBoxNeck = new javax.swing.JCheckBox();
        panelUB = new javax.swing.JPanel();
        radioButtonUB1 = new javax.swing.JRadioButton();
        radioButtonUB2 = new javax.swing.JRadioButton();
        radioButtonUB3 = new javax.swing.JRadioButton();
        panelLB = new javax.swing.JPanel();
        radioButtonLB1 = new javax.swing.JRadioButton();
        radioButtonLB2 = new javax.swing.JRadioButton();
        convertButton = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        saveButton = new javax.swing.JButton();
        testButton1 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        vmdLoadFileChooser = new javax.swing.JFileChooser();
        vmdSaveFileChooser = new javax.swing.JFileChooser();
        buttonGroupUB = new javax.swing.ButtonGroup();
        buttonGroupLB = new javax.swing.ButtonGroup();

        mainPanel.setFocusCycleRoot(true);
        mainPanel.setFocusTraversalPolicyProvider(true);
        mainPanel.setMaximumSize(new java.awt.Dimension(410, 230));
        mainPanel.setMinimumSize(new java.awt.Dimension(410, 230));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setOpaque(false);
        mainPanel.setPreferredSize(new java.awt.Dimension(410, 230));
        // With no layout manager, each control is placed by its own setBounds call in pixels
        // within this fixed 410 by 230 panel, so moving or resizing a control means editing those
        // numbers.
        mainPanel.setLayout(null);

        // Labels, titles and the one colour below come from the resource map for this view class,
        // looked up by keys of the form componentName.property.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CustomConverter.CustomConverterApp.class).getContext().getResourceMap(CustomConverterView.class);
        labelFileName.setText(resourceMap.getString("labelFileName.text")); // NOI18N
        labelFileName.setName("labelFileName"); // NOI18N
        mainPanel.add(labelFileName);
        labelFileName.setBounds(10, 10, 76, 20);

        labelFileNameField.setText(resourceMap.getString("labelFileNameField.text")); // NOI18N
        labelFileNameField.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        labelFileNameField.setName("labelFileNameField"); // NOI18N
        mainPanel.add(labelFileNameField);
        labelFileNameField.setBounds(90, 10, 220, 20);

        loadButton.setText(resourceMap.getString("loadButton.text")); // NOI18N
        loadButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        loadButton.setName("loadButton"); // NOI18N
        // The load button drives loadButtonActionPerformed, the only place that fills vmdTable.
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });
        mainPanel.add(loadButton);
        loadButton.setBounds(320, 10, 80, 20);

        jSeparator1.setName("jSeparator1"); // NOI18N
        mainPanel.add(jSeparator1);
        jSeparator1.setBounds(10, 40, 390, 10);

        panelEye.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("panelEye.border.title"))); // NOI18N
        panelEye.setName("panelEye"); // NOI18N
        panelEye.setLayout(null);

        // All three checkboxes start selected, so by default a conversion also runs EyeConverter,
        // EyeHLConverter and NeckConverter, besides whichever radio options are chosen.
        checkBoxEye.setSelected(true);
        checkBoxEye.setText(resourceMap.getString("checkBoxEye.text")); // NOI18N
        checkBoxEye.setName("checkBoxEye"); // NOI18N
        panelEye.add(checkBoxEye);
        checkBoxEye.setBounds(10, 20, 100, 21);

        checkBoxEyeHL.setSelected(true);
        checkBoxEyeHL.setText(resourceMap.getString("checkBoxEyeHL.text")); // NOI18N
        checkBoxEyeHL.setName("checkBoxEyeHL"); // NOI18N
        panelEye.add(checkBoxEyeHL);
        checkBoxEyeHL.setBounds(110, 20, 91, 21);

        mainPanel.add(panelEye);
        panelEye.setBounds(10, 50, 230, 50);

        panelNeck.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("panelNeck.border.title"))); // NOI18N
        panelNeck.setName("panelNeck"); // NOI18N
        panelNeck.setLayout(null);

        checkBoxNeck.setSelected(true);
        checkBoxNeck.setText(resourceMap.getString("checkBoxNeck.text")); // NOI18N
        checkBoxNeck.setName("checkBoxNeck"); // NOI18N
        panelNeck.add(checkBoxNeck);
        checkBoxNeck.setBounds(10, 20, 85, 21);

        mainPanel.add(panelNeck);
        panelNeck.setBounds(240, 50, 160, 50);

        panelUB.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("panelUB.border.title"))); // NOI18N
        panelUB.setName("panelUB"); // NOI18N
        panelUB.setLayout(null);

        // Each group allows one selection. The convert handler has branches only for
        // radioButtonUB2 and radioButtonUB3, so choosing radioButtonUB1 leaves that bone's frames
        // as loaded; radioButtonUB3 is the default.
        buttonGroupUB.add(radioButtonUB1);
        radioButtonUB1.setText(resourceMap.getString("radioButtonUB1.text")); // NOI18N
        radioButtonUB1.setName("radioButtonUB1"); // NOI18N
        panelUB.add(radioButtonUB1);
        radioButtonUB1.setBounds(10, 20, 60, 21);

        buttonGroupUB.add(radioButtonUB2);
        radioButtonUB2.setText(resourceMap.getString("radioButtonUB2.text")); // NOI18N
        radioButtonUB2.setName("radioButtonUB2"); // NOI18N
        panelUB.add(radioButtonUB2);
        radioButtonUB2.setBounds(80, 20, 60, 21);

        buttonGroupUB.add(radioButtonUB3);
        radioButtonUB3.setSelected(true);
        radioButtonUB3.setText(resourceMap.getString("radioButtonUB3.text")); // NOI18N
        radioButtonUB3.setName("radioButtonUB3"); // NOI18N
        panelUB.add(radioButtonUB3);
        radioButtonUB3.setBounds(150, 20, 61, 21);

        mainPanel.add(panelUB);
        panelUB.setBounds(10, 100, 230, 50);

        panelLB.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("panelLB.border.title"))); // NOI18N
        panelLB.setName("panelLB"); // NOI18N
        panelLB.setLayout(null);

        // Only radioButtonLB2 triggers LowerBodyConverter; with radioButtonLB1 selected, the lower
        // body is copied unchanged.
        buttonGroupLB.add(radioButtonLB1);
        radioButtonLB1.setText(resourceMap.getString("radioButtonLB1.text")); // NOI18N
        radioButtonLB1.setName("radioButtonLB1"); // NOI18N
        panelLB.add(radioButtonLB1);
        radioButtonLB1.setBounds(10, 20, 60, 21);

        buttonGroupLB.add(radioButtonLB2);
        radioButtonLB2.setSelected(true);
        radioButtonLB2.setText(resourceMap.getString("radioButtonLB2.text")); // NOI18N
        radioButtonLB2.setName("radioButtonLB2"); // NOI18N
        panelLB.add(radioButtonLB2);
        radioButtonLB2.setBounds(80, 20, 61, 21);

        mainPanel.add(panelLB);
        panelLB.setBounds(240, 100, 160, 50);

        convertButton.setText(resourceMap.getString("convertButton.text")); // NOI18N
        // Disabled until a file is loaded and again after each conversion, so one conversion runs
        // per load.
        convertButton.setEnabled(false);
        convertButton.setName("convertButton"); // NOI18N
        convertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                convertButtonActionPerformed(evt);
            }
        });
        mainPanel.add(convertButton);
        convertButton.setBounds(320, 160, 80, 20);

        jSeparator2.setName("jSeparator2"); // NOI18N
        mainPanel.add(jSeparator2);
        jSeparator2.setBounds(10, 190, 390, 10);

        saveButton.setText(resourceMap.getString("saveButton.text")); // NOI18N
        saveButton.setEnabled(false);
        saveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveButton.setName("saveButton"); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        mainPanel.add(saveButton);
        saveButton.setBounds(320, 200, 80, 21);

        testButton1.setText(resourceMap.getString("testButton1.text")); // NOI18N
        testButton1.setName("testButton1"); // NOI18N
        // Runs a console check of the Matrix and quaternion angle conversions; it reads no loaded
        // data.
        testButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testButton1ActionPerformed(evt);
            }
        });
        mainPanel.add(testButton1);
        testButton1.setBounds(340, 230, 57, 21);

        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        mainPanel.add(jLabel1);
        jLabel1.setBounds(10, 200, 40, 20);

        // A fixed frame size matches the absolute layout, which would not adapt to resizing.
        getFrame().setResizable(false);

        getFrame().setTitle("CustomConverter");

        // Sets a fixed starting folder for the open dialog.
        vmdLoadFileChooser.setCurrentDirectory(new java.io.File("C:\\Program Files\\NetBeans 6.8\\null"));
        vmdLoadFileChooser.setName("vmdLoadFileChooser"); // NOI18N
        // Both filters are offered and the VMD one is active. The save handler picks the written
        // format and extension by comparing the active filter with these two field objects, so
        // both choosers share the same instances.
        vmdLoadFileChooser.addChoosableFileFilter(vmdFilter);
        vmdLoadFileChooser.addChoosableFileFilter(csvFilter);
        vmdLoadFileChooser.setFileFilter(vmdFilter);

        vmdSaveFileChooser.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        vmdSaveFileChooser.setName("vmdSaveFileChooser"); // NOI18N
        vmdSaveFileChooser.addChoosableFileFilter(vmdFilter);
        vmdSaveFileChooser.addChoosableFileFilter(csvFilter);
        vmdSaveFileChooser.setFileFilter(vmdFilter);

        // Hands the finished panel to the framework as this view's content.
        setComponent(mainPanel);
    }

    /**
     * VMDファイルまたはCSVファイルを読み込む。
     *
     * @param evt
     */
    private void loadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        //ファイルを開く
        if (vmdLoadFileChooser.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
            // filePath feeds the default save name, and the label text set below decides in the
            // save handler whether an extension can be stripped.
            File file = vmdLoadFileChooser.getSelectedFile();
            filePath = file.getPath();
            // A fresh VmdData replaces any earlier load, and convertedTable points at it until
            // convert runs, so save never writes an earlier file's conversion.
            vmdTable = new VmdData();
            // Extensions match without regard to case, so data.CSV and data.csv both load. A name
            // ending in neither leaves vmdTable as just constructed, with no frames, so the buttons
            // below stay off.
            if (file.getName().toUpperCase().endsWith(".CSV")) {
                vmdTable.loadCsvFile(file);
            }
            if (file.getName().toUpperCase().endsWith(".VMD")) {
                vmdTable.loadVmdFile(file);
            }
            convertedTable = vmdTable;
            labelFileNameField.setText(file.getName());
            // Re-enables convert, which a previous conversion may have disabled, when the file
            // gave motion frames; a file that could not be read leaves both buttons off.
            convertButton.setEnabled(vmdTable.motionFrames != null);
            saveButton.setEnabled(vmdTable.motionFrames != null);
        } else {
            // Cancelling leaves every field and button as it was.
            System.out.println("cancelled");
        }
    }

    /**
     * 変換後のファイルを保存する。
     *
     * @param evt
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        //ファイル名を作成
        String fileName = "";
        // Builds a default name by cutting the four-character extension from the loaded path and
        // appending a suffix: a loaded path ending in dance.vmd becomes dance_(変換済) in the same
        // folder. If the label holds neither extension, the name stays empty.
        if (labelFileNameField.getText().toUpperCase().endsWith(".VMD") ||
                labelFileNameField.getText().toUpperCase().endsWith(".CSV")) {
            fileName = filePath.substring(0, filePath.length() - 4);
            fileName += "_(変換済)";
        }
        File file = new File(fileName);

        //ファイルを保存
        vmdSaveFileChooser.setSelectedFile(file);
        // The dialog opens with that name preselected, and the user may edit it.
        if (vmdSaveFileChooser.showSaveDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
            File file1 = vmdSaveFileChooser.getSelectedFile();
            // The active filter's extension is appended to whatever name was chosen, so a typed
            // name should not carry its own: with the VMD filter, out_(変換済) is written as
            // out_(変換済).vmd. If any other filter is active, neither branch runs and nothing is
            // written.
            File file2 = null;

            //選択したファイル形式で保存
            if (vmdSaveFileChooser.getFileFilter().equals(vmdFilter)) {
                file2 = new File(file1.getPath() + ".vmd");
                convertedTable.saveVmdFile(file2);
            }
            if (vmdSaveFileChooser.getFileFilter().equals(csvFilter)) {
                file2 = new File(file1.getPath() + ".csv");
                convertedTable.saveCsvFile(file2);
            }
        } else {
            System.out.println("cancelled");
        }
    }

    /**
     * 選択したモーションごとにモーションを統合する。
     *
     * @param evt
     */
    private void convertButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Every converter below reads vmdTable, not this copy, so no conversion sees another's
        // output; the copy only collects the results.
        convertedTable = vmdTable.copy();
        VmdData data;
        // Each step runs a converter on the loaded data, deletes the bone names it replaces from
        // the copy, then appends its frames. Deleting first keeps the copy from holding both the
        // old and the converted frames for that bone.
        if (radioButtonLB2.isSelected()) {
            data = new LowerBodyConverter().convert(vmdTable);
            convertedTable.deleteByName("下半身");
            convertedTable.addMotion(data);
        }
        // radioButtonUB3 and radioButtonUB2 share a button group, so at most one of these two
        // branches runs and the upper-body bone is replaced once.
        if (radioButtonUB3.isSelected()) {
            data = new UpperBodyConverter().convert(vmdTable);
            convertedTable.deleteByName("上半身");
            convertedTable.addMotion(data);
        }
        if (radioButtonUB2.isSelected()) {
            data = new UpperBodyConverter2().convert(vmdTable);
            convertedTable.deleteByName("上半身");
            convertedTable.addMotion(data);
        }
        if (checkBoxEye.isSelected()) {
            data = new EyeConverter().convert(vmdTable);
            convertedTable.deleteByName("両目");
            convertedTable.deleteByName("右目");
            convertedTable.deleteByName("左目");
            convertedTable.addMotion(data);
        }
        // Two named bones are removed here and a single converter result replaces both; the neck
        // step below works the same way.
        if (checkBoxEyeHL.isSelected()) {
            data = new EyeHLConverter().convert(vmdTable);
            convertedTable.deleteByName("右目HL");
            convertedTable.deleteByName("左目HL");
            convertedTable.addMotion(data);
        }
        if (checkBoxNeck.isSelected()) {
            data = new NeckConverter().convert(vmdTable);
            convertedTable.deleteByName("頭");
            convertedTable.deleteByName("首");
            convertedTable.addMotion(data);
        }
        // Blocks a second conversion until the next load re-enables it.
        convertButton.setEnabled(false);
    }

    /**
     * テスト
     *
     * @param evt
     */
    private void testButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        Matrix m = new Matrix();
        // deg2rad converts the new Angle3D in place and returns it, so the matrix receives (10,
        // 20, 30) degrees as radians; rad2deg on the result converts back for printing.
        m.rotZXYR(new Angle3D(10, 20, 30).deg2rad());
        Angle3D a = m.getQuaternionAngle().rad2deg();
        System.out.println("MAngle:" + a.x + "," + a.y + "," + a.z);
        // The second check rotates by the negated angles in Z, Y, X order and reads them back with
        // the matching getter.
        m.rotZYXR(new Angle3D(-10, -20, -30).deg2rad());
        a = m.getAngleZYX().rad2deg();
        System.out.println("MAngle:" + a.x + "," + a.y + "," + a.z);

        float x = 0, y = 0, z = 1;
        // Axis (0, 0, 1) and a quarter turn r = pi/2 give the quaternion (0, 0, sin(pi/4),
        // cos(pi/4)), about (0, 0, 0.7071, 0.7071), which is printed back as angles in degrees.
        float r = (float) Math.PI / 2;
        m.setQuaternion(x * (float) Math.sin(r / 2), y * (float) Math.sin(r / 2), z * (float) Math.sin(r / 2), (float) Math.cos(r / 2));
        a = m.getQuaternionAngle().rad2deg();
        System.out.println("QAngle:" + a.x + "," + a.y + "," + a.z);
    }

    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroupLB;
    private javax.swing.ButtonGroup buttonGroupUB;
    private javax.swing.JCheckBox checkBoxEye;
    private javax.swing.JCheckBox checkBoxEyeHL;
    private javax.swing.JCheckBox checkBoxNeck;
    private javax.swing.JButton convertButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JLabel labelFileName;
    private javax.swing.JLabel labelFileNameField;
    private javax.swing.JButton loadButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelEye;
    private javax.swing.JPanel panelLB;
    private javax.swing.JPanel panelNeck;
    private javax.swing.JPanel panelUB;
    private javax.swing.JRadioButton radioButtonLB1;
    private javax.swing.JRadioButton radioButtonLB2;
    private javax.swing.JRadioButton radioButtonUB1;
    private javax.swing.JRadioButton radioButtonUB2;
    private javax.swing.JRadioButton radioButtonUB3;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton testButton1;
    /**
     * Separate choosers for opening and saving keep each dialog's folder and filter apart.
     */
    private javax.swing.JFileChooser vmdLoadFileChooser;
    private javax.swing.JFileChooser vmdSaveFileChooser;
    // End of variables declaration
}
