/*
 * Runs a Swing desktop tool that connects to a smart card through a PC/SC reader, checks the
 * user's PIN, changes it, lists the certificates stored on the card, and shows the card number and
 * type. The constructor detects the OS and the default locale, builds every widget in initialize,
 * and then applies the selected font and language. The login button works as a toggle, and only
 * while cardConnected is true are the Change PIN, Certificate and CardInfo tabs enabled. A
 * successful performLogin leaves currentPin, cardType and isJavaCard set, and the PIN change and
 * certificate query read them. performQueryCard fills certTables keyed by EF id, and the table
 * click handler and the Certificate Info button read it back. Every visible text comes from
 * three-entry string arrays picked by currentMode through getResourceValue.
 */
package com.welnotix;

import com.welnotix.jsmartcardexplorer.StringUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.smartcardio.ResponseAPDU;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class CardToolClient {
    /**
     * Version text appended to the frame title, both in initialize and each time resetDialogLang
     * rewrites the title.
     */
    private String ver = "3.5" ;
    public static boolean isDebug = false;

    /**
     * Holds one certificate row found on the card: the two date strings, the container name, the
     * parsed certificate and its common name. It is an inner class, not a static one, so
     * setX509Bytes can call the enclosing showMessageDialog and the switches can use the enclosing
     * LOCALE constants. performQueryCard creates one record per container and stores it in
     * certTables under its EF id.
     */
    public class CertRecord
    {
      /**
       * Both dates start empty and get either the 8 raw characters read from the card or eight
       * dashes when the card left the field zeroed.
       */
      private String NotBefore = "";
      private String NotAfter = "";
      private String CommonName ;
      private String ContainerName ;
      private byte[] x509Bytes ;
      /**
       * Stays null until setX509Bytes parses a non-empty array without error. The table click
       * handler and performShowCertificateInfo check this value to decide whether certificate
       * details exist.
       */
      private X509Certificate x509 = null;

      public X509Certificate getCertificate()
      {
        return x509;
      }

      public void setNotBefore(String NotBefore)
      {
        this.NotBefore = NotBefore;
      }

      public String getNotBefore()
      {
        return NotBefore;
      }

      public void setNotAfter(String NotAfter)
      {
        this.NotAfter = NotAfter;
      }

      public String getNotAfter()
      {
        return NotAfter;
      }

      public void setContainerName(String ContainerName)
      {
        this.ContainerName = ContainerName;
      }

      public String getContainerName()
      {
        return ContainerName;
      }

      public String getCommonName()
      {
        return CommonName;
      }

      public void setCommonName(String CommonName)
      {
        this.CommonName = CommonName;
      }

      public void setX509Bytes(byte[] x509Bytes)
      {
        // An empty array changes nothing: x509 stays null, and CommonName keeps any value the
        // caller set before, such as the not-loaded text from performQueryCard.
        if (x509Bytes.length > 0)
        {
          ByteArrayInputStream bais = null;
          CertificateFactory fact = null;
          try
          {
            this.x509Bytes = x509Bytes;
            bais = new ByteArrayInputStream(x509Bytes);

            // The standard X.509 CertificateFactory reads the bytes collected from the card, and a
            // parse error ends up in the catch below.
            fact = CertificateFactory.getInstance("X.509");
            x509 = (X509Certificate) fact.generateCertificate(bais);

            Principal principal = x509.getSubjectDN();
            Properties props = new Properties();
            // Turns the subject DN into properties text by putting each comma-separated part on
            // its own line. For example, "CN=Test, O=Org, C=TW" becomes the lines "CN=Test", "
            // O=Org" and " C=TW". Properties skips the leading blanks, so the keys are CN, O and
            // C.
            props.load(new StringReader(principal.getName().replaceAll(",", "\n")));
            props.list(System.out);
            // Is null when the subject has no CN part, and the table then shows an empty Common
            // Name cell.
            this.CommonName = (String)props.get("CN");
          }
          catch (Exception e)
          {
            // Only the dialog reports the failure. The caller still stores the record, so the row
            // appears, but with no certificate the Certificate Info button stays disabled for it.
            showMessageDialog("Parse Certificate failure", "IC Card Function", JOptionPane.ERROR_MESSAGE);
          }
        }
      }

      /**
       * Builds six label and value pairs separated by blank lines. The labels are Traditional
       * Chinese, Simplified Chinese or English according to mode, and any unknown mode gets
       * English. It returns an empty string when no certificate was parsed, and
       * performShowCertificateInfo then shows nothing.
       */
      public String getCertificateInfo(int mode)
      {
        String ret = "";
        if (x509 == null)
        {
          return ret;
        }

        switch (mode)
        {
        // LOCALE_CHT and LOCALE_CHS are final fields with constant initializers, so they count as
        // compile-time constants and can serve as case labels here.
        case LOCALE_CHT:
          ret += "憑證持有人(CommonName) : ";
          break;
        case LOCALE_CHS:
          ret += "数字证书持有人(CommonName) : ";
          break;
        default:
          ret += "Certificate CommonName : ";
          break;
        }
        ret += CommonName;
        ret += "\n\n";

        switch (mode)
        {
        case LOCALE_CHT:
          ret += "憑證主旨 : ";
          break;
        case LOCALE_CHS:
          ret += "数字证书主旨 : ";
          break;
        default:
          ret += "Certificate Subject : ";
          break;
        }
        ret += x509.getSubjectDN().getName();
        ret += "\n\n";

        switch (mode)
        {
        case LOCALE_CHT:
          ret += "憑證發行單位 : ";
          break;
        case LOCALE_CHS:
          ret += "数字证书发行单位 : ";
          break;
        default:
          ret += "Certificate Issuer : ";
          break;
        }
        ret += x509.getIssuerDN().getName();
        ret += "\n\n";

        switch (mode)
        {
        case LOCALE_CHT:
          ret += "憑證序號 : 0x";
          break;
        case LOCALE_CHS:
          ret += "数字证书序号 : 0x";
          break;
        default:
          ret += "Certificate Serial : 0x";
          break;
        }
        // The serial is printed as upper-case hex padded to an even number of digits. For example,
        // a serial of 0xABC gives "ABC", which has odd length 3, so "0" is added first and the
        // result is "0x0ABC".
        String serial = x509.getSerialNumber().toString(16).toUpperCase();
        if ((serial.length() % 2) != 0)
        {
          ret += "0";
        }
        ret += serial;

        ret += "\n\n";

        switch (mode)
        {
        case LOCALE_CHT:
          ret += "憑證起始日 : ";
          break;
        case LOCALE_CHS:
          ret += "数字证书起始日 : ";
          break;
        default:
          ret += "Not Before : ";
          break;
        }
        // Both dates use the JVM default locale format, not the language picked by mode.
        ret += x509.getNotBefore().toLocaleString();
        ret += "\n\n";

        switch (mode)
        {
        case LOCALE_CHT:
          ret += "憑證到期日 : ";
          break;
        case LOCALE_CHS:
          ret += "数字证书到期日 : ";
          break;
        default:
          ret += "Not After : ";
          break;
        }
        ret += x509.getNotAfter().toLocaleString();
        return ret;
      }
    }

    /**
     * These values are also the indices into every three-entry text array used by
     * getResourceValue: 0 English, 1 Traditional Chinese, 2 Simplified Chinese.
     */
    private final int LOCALE_ENG = 0;
    private final int LOCALE_CHT = 1;
    private final int LOCALE_CHS = 2;

    /**
     * OS codes stored in currentOS. The value -1 means detection has not run yet, and
     * detectCapsLock then reports false.
     */
    private final int OS_WINDOWS = 1;
    /**
     * Set by the constructor from the default locale and changed by the three language radio
     * buttons. Every dialog and label text is chosen by it.
     */
    int currentMode = -1;
    private final int OS_MAC = 2;
    private final int OS_UNIX = 3;
    private final int OS_UNKNOWN = 4;
    int currentOS = -1;

    /**
     * Set by main when a "debug" argument is given. initialize then shows the OS name and
     * architecture in a dialog.
     */
    private static boolean DEBUG = false;
    private String osName = System.getProperty("os.name");
    private String osArch = System.getProperty("os.arch");

    /**
     * Replaced by performFontChanged whenever a font is picked. Widgets built in initialize first
     * get these Dialog-based fonts.
     */
    Font currentFont12 = new Font("Dialog", Font.BOLD, 12);
    Font currentFont14 = new Font("Dialog", Font.BOLD, 14);

    private JFrame frame;
    private JPasswordField edPinCode;
    private JPasswordField edNewPin;
    private JPasswordField edConfirmPin;
    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JPanel panel3 = new JPanel();
    JPanel panel4 = new JPanel();
    JComboBox cbFonts = null ;
    JPanel panelLogin = new JPanel();
    JLabel lbReaders = new JLabel("Select Reader:");
    JComboBox cbReaders = new JComboBox();
    JLabel lbPinCode = new JLabel("PIN Code(6~16) :");
    JButton btnLogin = new JButton("Login Smart Card");
    JEditorPane lbPinPadMessage = new JEditorPane();
    JPanel panelChangePin = new JPanel();
    JLabel lbNewPin = new JLabel("New PIN(6~16) :");
    JLabel lbConfirmPin = new JLabel("Confirm PIN(6~16) :");
    JButton btnChangePin = new JButton("Change PIN");
    JPanel panelViewCert = new JPanel();
    JTable tblCerts = new JTable();
    JButton btnQueryCard = new JButton("Certificate Inquiry");
    JButton btnCertInfo = new JButton("Certificate Info");
    JPanel panelCardInfo = new JPanel();
    JButton btnCardInfo = new JButton("Card Info");
    JLabel lbCardNum = new JLabel("Card Num");
    JLabel lbCardType = new JLabel("Card Type");
    JRadioButton btnENG = new JRadioButton("ENG");
    JRadioButton btnCHT = new JRadioButton("繁體");
    JRadioButton btnCHS = new JRadioButton("简体");
    JLabel lbFonts = new JLabel("Font :");

    /**
     * Created in the constructor, and all reader and card commands below go through this one
     * object.
     */
    TwcaCard TaiCard = null;
    /**
     * Reader names read once at startup. Readers attached later do not show up in the combo box.
     */
    String[] readersName = null;
    /**
     * True only after a PIN verification accepted by performLogin. It picks the login button's
     * text and whether the other tabs are enabled.
     */
    boolean cardConnected = false;

    /**
     * All font family names on this machine, used as the items of the font combo box.
     */
    Vector fontList = new Vector();

    // PC/SC library location used by javax.smartcardio on macOS
    static {
        // Set in a static initializer so it is in place before the constructor creates TwcaCard.
        // Only on macOS; elsewhere javax.smartcardio finds the PC/SC library itself.
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
            System.setProperty("sun.security.smartcardio.library",
                    "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Any argument equal to "debug", in any letter case, turns on DEBUG. All other arguments
        // are ignored.
        for(String arg : args) {
            if(arg.compareToIgnoreCase("debug") == 0) {
                DEBUG = true;
            }
        }

        // The window is built and shown on the Swing event thread. Because the constructor runs on
        // that thread, no input events can be dispatched until initialize has finished.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    CardToolClient window = new CardToolClient();
                    window.frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the application.
     */
    public CardToolClient() {
        // 識別作業系統為 OS X，macOS，或 Windows
        String OS = System.getProperty("os.name").toLowerCase();
        // Matched by substring in the lower-cased os.name. Only OS_WINDOWS changes behaviour
        // later, because it is the only case where Caps Lock is queried.
        currentOS = OS_UNKNOWN;
        if( OS.indexOf( "win" ) >= 0 ){
          // Windows OS
            currentOS = OS_WINDOWS;
        } else if ( OS.indexOf( "mac" ) >= 0 ){
            currentOS = OS_MAC;
        } else if ( (OS.indexOf( "nix") >=0) || (OS.indexOf( "nux") >=0) || (OS.indexOf("aix") > 0 )){
            currentOS = OS_UNIX;
        }

        // 取得可用字型
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String envfonts[] = gEnv.getAvailableFontFamilyNames();
        // Copied into fontList before initialize, because the font combo box is built from that
        // list.
        for ( int i = 0; i < envfonts.length ; i++ )
        {
            fontList.add(envfonts[i]);
        }

        // 設定語系
        currentMode = LOCALE_ENG;
        // Only exact locale matches switch the language. For example, zh_TW gives Traditional
        // Chinese, zh_CN gives Simplified Chinese, and zh_HK or en_US stay English.
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.CHINESE))
        {
            currentMode = LOCALE_CHT;
        }
        else if (locale.equals(Locale.TAIWAN))
        {
            currentMode = LOCALE_CHT;
        }
        else if (locale.equals(Locale.TRADITIONAL_CHINESE))
        {
            currentMode = LOCALE_CHT;
        }
        else if (locale.equals(Locale.CHINA))
        {
            currentMode = LOCALE_CHS;
        }
        else if (locale.equals(Locale.SIMPLIFIED_CHINESE))
        {
            currentMode = LOCALE_CHS;
        }

        // A failure here is ignored. readersName then stays null, the reader box stays empty, and
        // performLogin reports that no reader is connected.
        try {
            TaiCard = new TwcaCard();
            this.readersName = TwcaCard.listReaders();
        } catch (Exception e) {
        }

        // initialize has to run first, because performFontChanged reads cbFonts and
        // resetDialogLang reads the panel borders it creates.
        initialize();
       performFontChanged();
       // setSelected does not fire the radio buttons' action listeners, so the texts are applied
       // by the explicit resetDialogLang call below.
       switch (currentMode)
       {
       case LOCALE_CHT: btnCHT.setSelected(true);
       break;
       case LOCALE_CHS: btnCHS.setSelected(true);
       break;
       default: btnENG.setSelected(true);
       }

       resetDialogLang(currentMode);
    }

    /**
     * Initialize the contents of the frame.
     */

    private void initialize() {
        frame = new JFrame();
        frame.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent arg0) {
                // Puts the cursor in the PIN field as soon as the window first opens.
                edPinCode.requestFocus(true);
            }
        });

        frame.setResizable(false);
        // The content pane and all panels use a null layout, so every widget is placed by the
        // fixed bounds given here. The frame cannot be resized, so these positions stay valid.
        frame.setBounds(100, 100, 500, 453);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("CardToolClient - v" + this.ver);
        frame.getContentPane().setLayout(null);
        tabbedPane.setBounds(35, 31, 388, 357);
        frame.getContentPane().add(tabbedPane);

        tabbedPane.addTab("Login", null, panelLogin, null);
        panelLogin.setLayout(null);
        tabbedPane.setTitleAt(0, "Login Smart Card");

        panel1.setBounds(10, 10, 363, 308);
        panelLogin.add(panel1);
        panel1.setBorder(new TitledBorder(null, "Login Smart Card", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel1.setLayout(null);
        lbReaders.setBounds(10, 53, 97, 21);
        panel1.add(lbReaders);
        cbReaders.setBounds(113, 53, 226, 21);
        panel1.add(cbReaders);
        lbPinCode.setBounds(10, 108, 138, 19);
        panel1.add(lbPinCode);
        edPinCode = new JPasswordField();
        edPinCode.setBounds(166, 107, 173, 21);

        // show or hide the Caps Lock warnings whenever Caps Lock is pressed
        AWTEventListener listener = new AWTEventListener() {
            public void eventDispatched(AWTEvent ev) {
                if (ev instanceof KeyEvent) {
                    KeyEvent key = (KeyEvent) ev;
                    if ((key.getID() == KeyEvent.KEY_PRESSED) && (KeyEvent.getKeyText(key.getKeyCode()).equals("Caps Lock"))) {
                        if (detectCapsLock()) {
                            lbCapsLockLogin.setVisible(true);
                            lbCapsLockChangePin.setVisible(true);
                        } else {
                            lbCapsLockLogin.setVisible(false);
                            lbCapsLockChangePin.setVisible(false);
                        }
                    }
                }
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);

        panel1.add(edPinCode);
        btnLogin.setBounds(187, 142, 151, 23);
        panel1.add(btnLogin);
        lbPinPadMessage.setBackground(UIManager.getColor("Button.background"));
        lbPinPadMessage.setEditable(false);
        lbPinPadMessage.setForeground(Color.RED);
        lbPinPadMessage.setText("If you are using a card reader with keyboard, you may need to confirm password on your device.");
        lbPinPadMessage.setBounds(25, 207, 306, 71);
        panel1.add(lbPinPadMessage);

        // Creates the login warning pane through its lazy getter and adds it next to the PIN
        // field.
        panel1.add(getLbCapsLockLogin(), null);
        tabbedPane.addTab("Change PIN", null, panelChangePin, null);
        // Tab indices are fixed by the order of addTab: 0 Login, 1 Change PIN, 2 Certificate, 3
        // CardInfo. Tabs 1 to 3 start disabled and are enabled only by performLogin.
        tabbedPane.setEnabledAt(1, false);
        panelChangePin.setLayout(null);

        panel2.setBounds(10, 10, 363, 308);
        panelChangePin.add(panel2);
        panel2.setBorder(new TitledBorder(null, "Change PIN", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel2.setLayout(null);
        lbNewPin.setBounds(10, 63, 133, 21);
        panel2.add(lbNewPin);
        edNewPin = new JPasswordField();
        edNewPin.setBounds(161, 63, 170, 21);
        panel2.add(edNewPin);
        lbConfirmPin.setBounds(9, 125, 133, 21);
        panel2.add(lbConfirmPin);
        edConfirmPin = new JPasswordField();
        edConfirmPin.setBounds(160, 125, 170, 21);
        // Each key press in the confirm field refreshes the Change PIN warning, in addition to the
        // global listener above.
        edConfirmPin.addKeyListener(new KeyAdapter() {
          public void keyPressed(KeyEvent e) {
            if (detectCapsLock()) {
              lbCapsLockChangePin.setVisible(true);
            } else {
              lbCapsLockChangePin.setVisible(false);
            }
          }
        });

        panel2.add(edConfirmPin);
        btnChangePin.setBounds(198, 176, 133, 23);
        panel2.add(btnChangePin);

        panel2.add(getLbCapsLockChangePin(), null);
        tabbedPane.addTab("Certificate", null, panelViewCert, null);
        tabbedPane.setEnabledAt(2, false);
        panelViewCert.setLayout(null);
        panel3.setBounds(10, 10, 363, 308);
        panelViewCert.add(panel3);
        panel3.setBorder(new TitledBorder(null, "Certificate Inquiry", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel3.setLayout(null);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        scrollPane.setBounds(10, 26, 343, 239);
        panel3.add(scrollPane);
        scrollPane.setViewportView(tblCerts);
        tblCerts.setColumnSelectionAllowed(true);
        tblCerts.setRowHeight(28);
        tblCerts.setFont(currentFont14);
        tblCerts.setCellSelectionEnabled(true);
        tblCerts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts with two empty rows and five columns. Column 0 holds the EF id, which is also the
        // key into certTables.
        tblCerts.setModel(new DefaultTableModel(
          new Object[][] {
            {null, null, null, null, null},
            {null, null, null, null, null},
          },
          new String[] {
            "EF #", "Not Before", "Not After", "Common Name", "Container Name"
          }
        ));
        // The preferred widths add up to 40+80+80+120+320 = 640 pixels, more than the 343-pixel
        // scroll pane. With auto resize off, the horizontal scrollbar is needed to reach the
        // Container Name column.
        tblCerts.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblCerts.getColumnModel().getColumn(0).setPreferredWidth(40);
        tblCerts.getColumnModel().getColumn(1).setPreferredWidth(80);
        tblCerts.getColumnModel().getColumn(2).setPreferredWidth(80);
        tblCerts.getColumnModel().getColumn(3).setPreferredWidth(120);
        tblCerts.getColumnModel().getColumn(4).setPreferredWidth(320);

        btnQueryCard.setBounds(192, 275, 161, 23);
        panel3.add(btnQueryCard);

        btnCertInfo.setEnabled(false);
        btnCertInfo.setBounds(10, 275, 161, 23);
        panel3.add(btnCertInfo);

        btnENG.setBounds(25, 392, 62, 23);
        btnENG.setFont(currentFont12);
        frame.getContentPane().add(btnENG);

        btnCHT.setBounds(89, 392, 62, 23);
        btnCHT.setFont(currentFont12);
        frame.getContentPane().add(btnCHT);

        btnCHS.setBounds(153, 392, 62, 23);
        btnCHS.setFont(currentFont12);
        frame.getContentPane().add(btnCHS);

        lbFonts.setBounds(221, 397, 62, 15);
        frame.getContentPane().add(lbFonts);

        cbFonts = new JComboBox(fontList);
        cbFonts.setEditable(false);
        cbFonts.setBounds(286, 394, 125, 18);

        // Picks Dialog to match the startup fonts. performFontChanged reads whatever item ends up
        // selected.
        cbFonts.setSelectedItem("Dialog");
        frame.getContentPane().add(cbFonts);

        tabbedPane.addTab("CardInfo", null, panelCardInfo, null);
        tabbedPane.setEnabledAt(3, false);
        panelCardInfo.setLayout(null);

        panel4.setBounds(10, 10, 363, 308);
        panelCardInfo.add(panel4);
        panel4.setBorder(new TitledBorder(null, "CardInfo", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel4.setLayout(null);

        btnCardInfo.setEnabled(true);
        btnCardInfo.setBounds(10, 30, 161, 23);
        panel4.add(btnCardInfo);

        lbCardNum.setBounds(10, 63, 350, 21);
        panel4.add(lbCardNum);

        lbCardType.setBounds(10, 143, 350, 21);
        panel4.add(lbCardType);
        // The three radio buttons are not in a ButtonGroup, so each listener clears the other two
        // itself before it switches currentMode and relabels everything.
        btnENG.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                btnCHT.setSelected(false);
                btnCHS.setSelected(false);
                currentMode = LOCALE_ENG;
                resetDialogLang(currentMode);
            }
        });
        btnCHT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                btnENG.setSelected(false);
                btnCHS.setSelected(false);
                currentMode = LOCALE_CHT;
                resetDialogLang(currentMode);
            }
        });
        btnCHS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                btnENG.setSelected(false);
                btnCHT.setSelected(false);
                currentMode = LOCALE_CHS;
                resetDialogLang(currentMode);
            }
        });


        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                performLogin();
            }
        });

        btnChangePin.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0) {
                performChangeANPin();
            }
        });

        btnQueryCard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                performQueryCard();
            }
        });

        // Enables Certificate Info only when the clicked row holds an EF id found in certTables
        // and its record has a parsed certificate. Blank rows, such as the spare row left by
        // clearCertList, leave the button disabled.
        tblCerts.addMouseListener(new MouseAdapter()
        {
          public void mouseClicked(MouseEvent arg0)
          {
            int row = tblCerts.getSelectedRow();
            DefaultTableModel tableModel = (DefaultTableModel)tblCerts.getModel();
            String strEF = (String)tableModel.getValueAt(row, 0);
            btnCertInfo.setEnabled(false);
            if ((strEF != null) && (certTables.containsKey(strEF)))
            {
              CertRecord record = (CertRecord)certTables.get(strEF);
              if (record.getCertificate() != null) {
                btnCertInfo.setEnabled(true);
              }
            }
          }
        });

        btnCertInfo.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            performShowCertificateInfo();
          }
        });

        btnCardInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getCardInfo();
            }
        });

        cbFonts.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent arg0)
          {
            performFontChanged();
          }
        });

        // setup gui share object
        if (this.readersName != null)
        {
          // Fills the reader list once, in the order returned by TwcaCard.listReaders.
          for (int i = 0 ; i < this.readersName.length ; i ++ )
          {
              cbReaders.addItem(this.readersName[i]);
          }
        }

        if (DEBUG)
        {
            showMessageDialog(osName + " : " + osArch,"OS 版本", JOptionPane.INFORMATION_MESSAGE);
        }

        // Sets the initial Caps Lock warnings. This works here because the constructor has already
        // set currentOS.
        if (detectCapsLock()) {
            lbCapsLockLogin.setVisible(true);
            lbCapsLockChangePin.setVisible(true);
        } else {
            lbCapsLockLogin.setVisible(false);
            lbCapsLockChangePin.setVisible(false);
        }
    }

    /**
     * Each array holds the English, Traditional Chinese and Simplified Chinese text, in that
     * order, as getResourceValue expects.
     */
    String[] mainFormTitle = new String[]{ "CardToolClient", "憑證管理工具 CardToolClient", "证书管理工具CardToolClient"};
    String[] lbFontsTitle = new String[]{ "Font :", "字型：", "字型："};
    String[] tabbedPane1Title = new String[]{ "Login Smart Card", "登入卡片", "登录卡片"};
    String[] tabbedPane2Title = new String[]{ "Change PIN", "變更密碼", "更改密码"};
    String[] tabbedPane3Title = new String[]{ "Certificate", "憑證作業", "数字证书操作"};
    String[] tabbedPane4Title = new String[]{ "CardInfo", "卡片資料", "卡片资料"};
    String[] lbReadersTitle = new String[]{ "Select Reader:", "選取讀卡機：", "选择读卡器："};
    String[] lbPinCodeTitle = new String[]{ "PIN Code(6~16) :", "輸入密碼(6~16) :", "输入密码(6~16) :"};
    String[] lbPinPadTitle = new String[]{ "If you are using a card reader with keyboard, you may need to confirm password on your device.", "若使用二代讀卡機(有數字鍵盤)，請檢查是否需於讀卡機上確認密碼。", "若使用二代读卡器(有数字键盘)，请检查是否需于读卡器上确认密码。"};
    String[] lbNewPinTitle = new String[]{ "New PIN(6~16) :", "輸入新密碼(6~16) :", "输入新密码(6~16) :"};
    String[] lbConfirmPinTitle = new String[]{ "Confirm PIN(6~16) :", "確認新密碼(6~16) :", "确认新密码(6~16) :"};
    String[] btnChangePinTitle = new String[]{ "Change PIN", "變更密碼", "更改密码"};
    String[] btnCardInfoTitle = new String[]{ "Read Card Info", "讀取卡片資訊", "读取卡片资讯"};
    String[] panel3Title = new String[]{ "Certificate Inquiry", "查詢卡片憑證", "查询数字证书"};
    String[] tblCerts1Header = new String[]{ "Not Before", "起始日", "起始日"};
    String[] tblCerts2Header = new String[]{ "Not After", "到期日", "到期日"};
    String[] btnQueryCardTitle = new String[]{ "Certificate Inquiry", "查詢卡片憑證", "查询数字证书"};
    String[] btnDisconnectCardTitle = new String[]{"Abort Card", "中斷卡片", "中断卡片"};
    String[] btnCertInfoTitle = new String[]{ "Certificate Info", "顯示憑證資訊", "显示证书资讯"};
    String[] lbCapsLock = new String[]{ "The capital is locked", "大寫已鎖定", "大写已锁定" };
    String[] panel4Title = new String[]{ "Read Card Info", "查詢卡片資料", "查询卡片资料"};
    String[] lbCardNumTitle = new String[]{ "Card Info :", "卡片資訊:", "卡片资讯:"};
    String[] lbCardTypeTitle = new String[]{ "Card Type :", "卡片類型:", "卡片类型:"};

    // 依 currentMode 更新 各顯示文字
    private void resetDialogLang(int mode)
    {
        // Rewrites every visible text from the arrays above. It is called from the constructor and
        // from each language button.
        frame.setTitle(getResourceValue(mode, mainFormTitle) + " - v" + this.ver);
        lbCapsLockLogin.setText(getResourceValue(mode, lbCapsLock));
        lbCapsLockChangePin.setText(getResourceValue(mode, lbCapsLock));
        tabbedPane.setTitleAt(0, getResourceValue(mode, tabbedPane1Title));
        tabbedPane.setTitleAt(1, getResourceValue(mode, tabbedPane2Title));
        tabbedPane.setTitleAt(2, getResourceValue(mode, tabbedPane3Title));
        tabbedPane.setTitleAt(3, getResourceValue(mode, tabbedPane4Title));
        lbFonts.setText(getResourceValue(mode, lbFontsTitle));

        TitledBorder panel1Border = (TitledBorder)panel1.getBorder();
        panel1Border.setTitle(getResourceValue(mode, tabbedPane1Title));
        lbReaders.setText( getResourceValue(mode, lbReadersTitle));
        lbPinCode.setText(getResourceValue(mode, lbPinCodeTitle));
        // While a card is connected, the login button is labelled as the disconnect action,
        // matching the toggle in performLogin.
        if ( cardConnected )
        {
            btnLogin.setText(getResourceValue(mode, btnDisconnectCardTitle));
        }
        else
        {
            btnLogin.setText(getResourceValue(mode, tabbedPane1Title));
        }
        lbPinPadMessage.setText(getResourceValue(mode, lbPinPadTitle));
        TitledBorder panel2Border = (TitledBorder)panel2.getBorder();
        panel2Border.setTitle(getResourceValue(mode, tabbedPane2Title));
        lbNewPin.setText(getResourceValue(mode, lbNewPinTitle));
        lbConfirmPin.setText(getResourceValue(mode, lbConfirmPinTitle));
        btnChangePin.setText(getResourceValue(mode, btnChangePinTitle));

        TitledBorder panel3Border = (TitledBorder)panel3.getBorder();
        panel3Border.setTitle(getResourceValue(mode, panel3Title));
        // Only the two date headers are translated. The EF, Common Name and Container Name headers
        // keep their English text.
        tblCerts.getColumnModel().getColumn(1).setHeaderValue(getResourceValue(mode, tblCerts1Header));
        tblCerts.getColumnModel().getColumn(2).setHeaderValue(getResourceValue(mode, tblCerts2Header));
        btnQueryCard.setText(getResourceValue(mode, btnQueryCardTitle));
        btnCertInfo.setText(getResourceValue(mode, btnCertInfoTitle));

        TitledBorder panel4Border = (TitledBorder)panel4.getBorder();
        panel4Border.setTitle(getResourceValue(mode, panel4Title));
        btnCardInfo.setText( getResourceValue(mode, btnCardInfoTitle));
        lbCardNum.setText( getResourceValue(mode, lbCardNumTitle));
        lbCardType.setText( getResourceValue(mode, lbCardTypeTitle));
    }

    /**
     * 顯示憑證資訊
     */
    private void performShowCertificateInfo()
    {
      String certificateInfo = "";
      // Reads the EF id from column 0 of the selected row and shows the record's details in the
      // current language. Nothing happens if the row is blank or no certificate was parsed.
      int row = this.tblCerts.getSelectedRow();
      DefaultTableModel tableModel = (DefaultTableModel)tblCerts.getModel();
      String strEF = (String)tableModel.getValueAt(row, 0);
      if ((strEF != null) && (certTables.containsKey(strEF)))
      {
        CertRecord record = (CertRecord)this.certTables.get(strEF);
        if (record.getCertificate() != null)
        {
          certificateInfo = record.getCertificateInfo(currentMode);
          if (certificateInfo.length() > 0)
          {
            showCertDialog(certificateInfo, "Certificate Info", JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    }

    private void performFontChanged() {
      // Uses the selected font family for two bold sizes. The language buttons and card info
      // labels get 14 point, and most other widgets and border titles get 12 point.
      String fontName =  (String) cbFonts.getSelectedItem();
      currentFont12 = new Font(fontName, Font.BOLD, 12);
      currentFont14 = new Font(fontName, Font.BOLD, 14);
      btnENG.setFont(currentFont14);
      btnCHT.setFont(currentFont14);
      btnCHS.setFont(currentFont14);

      lbFonts.setFont(currentFont12);
      tabbedPane.setFont(currentFont12);
      panelLogin.setFont(currentFont12);
      panelChangePin.setFont(currentFont12);
      panelViewCert.setFont(currentFont12);
      panelCardInfo.setFont(currentFont12);
      TitledBorder panel1Border = (TitledBorder)panel1.getBorder();
      panel1Border.setTitleFont(currentFont12);
      TitledBorder panel2Border = (TitledBorder)panel2.getBorder();
      panel2Border.setTitleFont(currentFont12);
      TitledBorder panel3Border = (TitledBorder)panel3.getBorder();
      panel3Border.setTitleFont(currentFont12);
      lbReaders.setFont(currentFont12);
      lbPinCode.setFont(currentFont12);
      btnLogin.setFont(currentFont12);
      lbPinPadMessage.setFont(currentFont12);
      lbNewPin.setFont(currentFont12);
      lbConfirmPin.setFont(currentFont12);
      btnChangePin.setFont(currentFont12);
      tblCerts.getTableHeader().setFont(currentFont12);
      btnQueryCard.setFont(currentFont12);
      btnCertInfo.setFont(currentFont12);
      lbCardNum.setFont(currentFont14);
      lbCardType.setFont(currentFont14);
    }

    /**
     * Shows a multi-line message in a JEditorPane inside an option dialog with a single OK button,
     * using the selected font family.
     */
    private void showCertDialog(String message, String title, int messageType) {
      String [] choice = {"OK"};
      JEditorPane resLabel = new JEditorPane();
      resLabel.setText(message);
      resLabel.setAutoscrolls(true);
      resLabel.setBounds(20, 20, 720, 300);
      resLabel.setBackground(UIManager.getColor("Button.background"));
      resLabel.setFont(new Font((String) cbFonts.getSelectedItem(), Font.BOLD, 12));
      resLabel.requestFocus(false);

      JOptionPane.showOptionDialog(frame, resLabel, title, JOptionPane.DEFAULT_OPTION, messageType, null,  choice, "");
      return ;
    }

    /**
     * Shows a one-line message in a JLabel inside an option dialog with a single OK button. Most
     * error and success reports in this class go through it.
     */
    private void showMessageDialog(String message, String title, int messageType) {
      String [] choice = {"OK"};
      JLabel resLabel = new JLabel(message);
      resLabel.setText(message);
      resLabel.setFont(new Font((String) cbFonts.getSelectedItem(), Font.BOLD, 12));
      JOptionPane.showOptionDialog(frame, resLabel, title, JOptionPane.DEFAULT_OPTION, messageType, null,  choice, "");
      return ;
    }

    /**
     * Maps LOCALE_CHT to index 1 and LOCALE_CHS to index 2, and any other mode to index 0. For
     * example, mode 2 with tabbedPane2Title returns its third entry. Every array passed in needs
     * three entries.
     */
    private String getResourceValue(int mode, String[] value)
    {
        String ret="";
        switch (mode)
        {
        case LOCALE_CHT: ret = value[1];
        break;
        case LOCALE_CHS: ret = value[2];
        break;
        default: ret = value[0];
        }

        return ret;
    }


    String[] errorMsg = new String[]{ "Error : ", "錯誤：", "错误："};
    String[] noReaderFoundMsg = new String[]{ "Error no reader is connected!", "讀卡機尚未連線！", "读卡机尚未连线！"};
    String[] invalidCardTypeMsg = new String[]{ "Error type.  Select Applet Failed!", "卡片種類錯誤，Select Applet Failed!", "卡片种类错误，Select Applet Failed!"};
    String[] pinTooShortMsg = new String[]{ "PIN too short!", "密碼長度不足", "密码长度不足"};
    String[] pinIncorrectMsg = new String[]{ "AN PIN verification error!", "AN PIN驗證錯誤!" , "AN PIN数字证书验证错误!"};
    String[] pinLockedMsg = new String[]{ "AN PIN has been locked!", "AN PIN已鎖住!" , "AN PIN已锁住!"};
    String[] pinVerifyErrMsg = new String[]{ "AN PIN verification error!", "AN PIN驗證過程發生錯誤!" , "AN PIN验证过程发生错误!"};
    String[] loginSuccessMsg = new String[]{ "Login Success!", "卡片登入成功", "卡片登录成功"};
    String[] pinIsDefaultMsg = new String[]{ "Password must be changed for first login.", "必須進行首次密碼變更",
      "首次登入必须变更密码"};

    /**
     * The PIN of the current login, kept so that ChangeANPin can verify it again before writing a
     * new one. It is null when no login is active.
     */
    String currentPin = null;

    // 登入 / 中斷(登出) part

    private void performLogin()
    {

        int ret = -1;
        // Disconnect branch: the certificate list and the saved PIN are cleared whatever the
        // result, but the connected state and button text change only when disConnectCard returns
        // 0.
        if ( cardConnected ) // disconnect the card
        {
            ret = TaiCard.disConnectCard();
            clearCertList();
            if ( ret == 0 )
            {
                cardConnected = false;
                btnLogin.setText(getResourceValue(currentMode, tabbedPane1Title));
            }
            currentPin = null;
        }
        else // login
        {
            currentPin = null;
            // Login branch, in this order: check the reader, connect, check the PIN length, detect
            // the card type, verify the PIN. Each failure after connecting disconnects the card
            // again.
            String pin = new String(edPinCode.getPassword());

            String reader = (String)cbReaders.getSelectedItem();
            if (reader == null || reader.length() == 0)
            {
              showMessageDialog(getResourceValue(currentMode, noReaderFoundMsg), "Login", JOptionPane.ERROR_MESSAGE);
              return;
            }
            // On any nonzero result, the message text comes from TaiCard.ErrorMsg, not from the
            // local arrays.
            ret = TaiCard.connectCard(reader);

            if (ret != 0)
            {
              showMessageDialog(TaiCard.ErrorMsg, "Login", JOptionPane.ERROR_MESSAGE);
              return;
            }

            // Only the 6-character minimum is enforced here, and it is checked after connecting,
            // so a short PIN still causes one connect and disconnect.
            if (pin == null || pin.length() < 6) {
                showMessageDialog(getResourceValue(currentMode, pinTooShortMsg), "Login", JOptionPane.ERROR_MESSAGE);
                TaiCard.disConnectCard();
                return;
            }
            // The field is cleared only once the length check passes, so a rejected short PIN
            // stays in the field.
            edPinCode.setText("");

            // GetCardType also stores cardType and isJavaCard, which later PIN and certificate
            // commands read. TWCA_INVALID_CARD means no known applet could be selected.
            int cardType = GetCardType();
            if(cardType == ErrorHandle.TWCA_INVALID_CARD){
                showMessageDialog(getResourceValue(currentMode, invalidCardTypeMsg), "Login", JOptionPane.ERROR_MESSAGE);
                TaiCard.disConnectCard();
                return;
            }

          // The detected cardType is passed on, so the verify command is built for that card kind.
          ret = this.TaiCard.VerityANPin(pin, cardType);
            // TWCA_USER_PIN_NOT_INITIALIZED is accepted as a login: the card stays connected, but the
            // user is told the PIN must be changed first.
            if ((ret == 0) || (ret == ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED))
            {
              cardConnected = true;
              btnLogin.setText(getResourceValue(currentMode, btnDisconnectCardTitle));

              if (ret == ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED)
              {
                String msg = getResourceValue(currentMode, errorMsg);
                msg += getResourceValue(currentMode, pinIsDefaultMsg);
                showMessageDialog(msg, "Login", JOptionPane.ERROR_MESSAGE);
              }

              showMessageDialog(getResourceValue(currentMode, loginSuccessMsg), "Login", JOptionPane.INFORMATION_MESSAGE);

              currentPin = pin;
            }
            else
            {
              // Display Error Message
              String msg = getResourceValue(currentMode, errorMsg);
              // Codes other than the three listed give a message with only the "Error" prefix.
              // After the dialog the card is disconnected and the method returns before the tab
              // states change.
              switch (ret)
              {
              case ErrorHandle.TWCA_USER_PIN_INCORRECT:
                  msg += getResourceValue(currentMode, pinIncorrectMsg);
              break;
              case ErrorHandle.TWCA_USER_PIN_LOCKED:
                  msg += getResourceValue(currentMode, pinLockedMsg);
              break;
              case ErrorHandle.TWCA_VERIFYANPIN_ERROR:
                  msg += getResourceValue(currentMode, pinVerifyErrMsg);
              break;
              case ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED:
                  msg += "PIN not initialized";
              break;
              default:
              break;
            }
              showMessageDialog(msg, "Login", JOptionPane.ERROR_MESSAGE);
              TaiCard.disConnectCard();
              return;
          }
        }

        // Reached after a successful login or any disconnect attempt, so tabs 1 to 3 follow
        // cardConnected.
        tabbedPane.setEnabledAt(1, cardConnected);
        tabbedPane.setEnabledAt(2, cardConnected);
        tabbedPane.setEnabledAt(3, cardConnected);
    }

    /**
     * Set by GetCardType during login and kept until the next login. ChangeANPin, performQueryCard
     * and GetCardTypeName all read it.
     */
    int cardType = 0;
    boolean isJavaCard = false;
    /**
     * 偵測Card 類型
     */
    private int GetCardType()
    {
      // Tries the known applet IDs in a fixed order and keeps the first that selects with 0. Two
      // IDs both give type 2, and only the second of them sets isJavaCard. If none works, ret
      // holds the last nonzero result and the type becomes TWCA_INVALID_CARD.
      isJavaCard = false;

      int ret = this.TaiCard.selectApplet(TwcaCard.BAROC);
      if (ret == 0) {
        cardType = 1;
      }
      else {
        ret = this.TaiCard.selectApplet(TwcaCard.BAROC_NEW);
        if (ret == 0) {
          cardType = 2;
         }
        else {
          ret = this.TaiCard.selectApplet(TwcaCard.BAROC_NEW_2);
          if (ret == 0) {
            isJavaCard = true;
            cardType = 2;
         }
          else {
            ret = this.TaiCard.selectApplet(TwcaCard.TWCA1024);
            if (ret == 0) {
              cardType = 3;
            }
            else {
              ret = this.TaiCard.selectApplet(TwcaCard.TWCA2048);
              if (ret == 0) {
                cardType = 5;
              }
              else {
                ret = this.TaiCard.selectApplet(TwcaCard.ENTERPRISE);
                if (ret == 0) {
                  cardType = 6;
                 }
              }
            }

           }
        }
      }

      if (ret != 0)
      {
        cardType = ErrorHandle.TWCA_INVALID_CARD;
      }
      return cardType;
    }
    /**
     * Turns the stored cardType into a display name, and JavaCard is told apart within type 2. For
     * example, type 2 with isJavaCard true gives the JavaCard label.
     */
    public String GetCardTypeName()
    {
        String t = "";
    switch (cardType)
      {
      case 1:
        t = "公會版";
        break;
      case 2:
        t = "公會新版(二代卡)";
        if (isJavaCard)
          t = "公會二代卡(JavaCard)";
        break;
      case 3:
        t = "標準版1024";
        break;
      case 5:
        t = "標準版2048";
        break;
      case 6:
              t = "企業版";
        break;
      default:
        // Any other value is shown as a number. Examples are 0 before any login, or
        // TWCA_INVALID_CARD after a failed detection.
        t = String.format("cardType : %d", cardType);
      }

      return t;
    }

    String[] successChangedMsg = new String[]{ "PIN change succeed!", "密碼變更完成", "更改密码成功" };
    String[] pinNotMatchMsg = new String[]{ "PIN not match!", "密碼不一致!", "密码不一致!"};
    String[] pinTooLongMsg = new String[]{ "PIN too long!", "密碼長度太長", "密码长度太长"};

    private void performChangeANPin()
    {
      // Checks in this order: new PIN at least 6, new PIN at most 16, confirm PIN at least 6, and
      // the two equal. Equality with a new PIN of 16 or fewer characters also bounds the confirm
      // PIN.
      String newPin = new String(edNewPin.getPassword());
      String confirmPin = new String(edConfirmPin.getPassword());

      if (newPin == null || newPin.length() < 6)
      {
        showMessageDialog(getResourceValue(currentMode, pinTooShortMsg), "Change PIN", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (newPin.length() > 16)
      {
        showMessageDialog(getResourceValue(currentMode, pinTooLongMsg), "Change PIN", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (confirmPin == null || confirmPin.length() < 6)
      {
        showMessageDialog(getResourceValue(currentMode, pinTooShortMsg), "Change PIN", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (newPin.compareTo(confirmPin) != 0)
      {
        showMessageDialog(getResourceValue(currentMode, pinNotMatchMsg), "Change PIN", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // The fields are cleared only once the card has been tried. Any validation failure above
      // leaves them filled.
      int ret = ChangeANPin(this.currentPin, newPin);
      edNewPin.setText("");
      edConfirmPin.setText("");

      if (ret == 0)
      {
        showMessageDialog(getResourceValue(currentMode, successChangedMsg), "Change PIN", JOptionPane.INFORMATION_MESSAGE);
        // Keeps the new PIN as the current one, so a second change in the same session verifies
        // against it.
        currentPin = newPin;
      }
      else
      {
        String msg = "";
        switch (ret)
        {
        case ErrorHandle.TWCA_USER_PIN_INCORRECT:
            msg += getResourceValue(currentMode, pinIncorrectMsg);
        break;
        case ErrorHandle.TWCA_USER_PIN_LOCKED:
            msg += getResourceValue(currentMode, pinLockedMsg);
        break;
        case ErrorHandle.TWCA_VERIFYANPIN_ERROR:
            msg += getResourceValue(currentMode, pinVerifyErrMsg);
        break;
        case ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED:
            msg += "PIN not initialized";
        break;
        default:
            // Every other code, including TWCA_PARA_DATA_ERROR from a missing login PIN, falls
            // here. The numeric code is still shown in parentheses.
            msg += "SelectFile(00C7) failure!";
        }

        showMessageDialog("Change PIN Failure(" + ret + ") " + msg, "Change PIN", JOptionPane.ERROR_MESSAGE);
      }

    }
    /*
     * 更改密碼
     */
    private int ChangeANPin(String pOldPin, String pNewPin)
    {
      // Returns TWCA_PARA_DATA_ERROR for a missing or out-of-range PIN. This includes currentPin
      // being null when no login succeeded. Otherwise it returns the first nonzero card result,
      // or the updateRecord result.
      int rtn = 0;

      if ((pOldPin == null) || (pNewPin == null) || (pOldPin.equals("")) || (pNewPin.equals("")))
      {
         System.out.println("PARA DATA LEN ERROR!");
         rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
         return rtn;
      }
      if ((pOldPin.length() < 6) || (pOldPin.length() > 16))
      {
         System.out.println("PARA DATA LEN ERROR!");
         rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
         return rtn;
      }
      if ((pNewPin.length() < 6) || (pNewPin.length() > 16))
      {
         System.out.println("PARA DATA LEN ERROR!");
         rtn = ErrorHandle.TWCA_PARA_DATA_ERROR;
         return rtn;
      }
      // EF 00C7 is selected first. The old PIN is then verified again right before updateRecord
      // writes the new one, and TWCA_USER_PIN_NOT_INITIALIZED passes verification as in login.
      rtn = this.TaiCard.selectFile("00C7");
      if (rtn == 0)
      {
         rtn = this.TaiCard.VerityANPin(pOldPin, cardType);
         if ((rtn == 0) || (rtn == ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED))
         {
          rtn = this.TaiCard.updateRecord(pNewPin, cardType);
         }

      }

      return rtn;
    }

    /***************
     * 卡片憑證查詢
     *
     */
    Hashtable certTables = new Hashtable();

    /**
     * Resets the table to one blank row and empties certTables. Removing row 0 rowCount times
     * empties the model whatever its size. Certificate Info is disabled because no record remains.
     */
    private void clearCertList()
    {
      DefaultTableModel tableModel = (DefaultTableModel)this.tblCerts.getModel();
      int rowCount = tableModel.getRowCount();
      if (rowCount > 0)
      {
        for (int i = 0; i < rowCount; i++) {
          tableModel.removeRow(0);
        }
      }
      tableModel.setRowCount(1);
      certTables.clear();
      btnCertInfo.setEnabled(false);
    }


    String[] errSelect8010Msg = new String[]{ "EF8010 Not Exist! EF8010 not existed", "EF8010 Not Exist! EF8010不存在", "EF8010 Not Exist! EF8010不存在"};
    String[] errEF8010Msg = new String[]{ "EF8010 Read data error", "EF8010憑證資料讀取錯誤", "EF8010数字证书数据读取错误" };
    String[] errEF800xReadCertMsg = new String[]{ "Reading certificate data error", "憑證資料讀取錯誤", "数字证书数据读取错误" };

    /**
     * Reads all container names from EF 8010, then processes each in turn. For each it finds the
     * EF holding the certificate, reads its dates and bytes, and stores a CertRecord in
     * certTables. At the end the table is filled with the records sorted by EF id.
     */
    private void performQueryCard()
    {
      int rtn = -1;

      int totleLen = 0;
      byte[] objectNames = null;
      CertRecord certRecord = null;

      // Clean the certificate list
      clearCertList();
      String strEF;
      CertRecord record;
      boolean more;
      // Room for 720 / 36 = 20 container names of 36 bytes each. totleLen counts the bytes filled
      // so far.
      objectNames = new byte[720];
      // If 8010 cannot be selected, an error is shown and the table keeps the single blank row
      // that clearCertList left.
      rtn = this.TaiCard.selectFile("8010");
      if (rtn != 0)
      {
      showMessageDialog(getResourceValue(currentMode, errSelect8010Msg), "Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
    }
      else
      {
            more = false;
            ResponseAPDU r;
            String sw;
            do
        {
          // The first command is sent with P1 "00" and later ones with "01". Each response's first
          // data byte is a flag, and the rest are name bytes.
          String strMore = "00";
          if (more) {
            strMore = "01";
          }
          r = this.TaiCard.RunAPDU("00", "74", strMore, "00", "", "00", "");
          sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
          if (!sw.equals("90 00"))
          {
          break;
        }

          byte[] objectName = r.getData();
          int len = objectName.length;
          // Skips the flag byte and appends the remaining len - 1 bytes after those collected so
          // far.
          System.arraycopy(objectName, 1, objectNames, totleLen, len - 1);
          totleLen += len - 1;
        }
        while (r.getBytes()[0] != 0);
          byte[] containerName = new byte[36];
          byte[] notBefore = new byte[8];
          byte[] notAfter = new byte[8];
          // Steps through the collected bytes 36 at a time, one container name per step. For
          // example, totleLen 72 gives the offsets 0 and 36.
          for (int i = 0; i < totleLen; i += containerName.length)
          {
              // SelectFile(8010)
            System.arraycopy(objectNames, i, containerName, 0, 36);
            // 8010 is selected again for each name because the EF selects later in the loop change
            // the current file. A failure here shows an error and goes on to the next name.
            rtn = this.TaiCard.selectFile("8010");
            if (rtn != 0)
              showMessageDialog(getResourceValue(currentMode, errSelect8010Msg), "Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
          else
          {
            certRecord = null;
            // The name is also sent as 36 hex-encoded bytes in the next command, whose length
            // field "24" is hex for 36.
            String strContainerName = new String(containerName);
            // Query ContainerName File EFID
            r = this.TaiCard.RunAPDU("00", "7E", "00", "00", "24", "00", StringUtil.byteArrToString(containerName, ""));
            sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
            if (sw.equals("90 00"))
            {
              byte[] bytesEF = r.getData();
              byte[] bEF = new byte[2];
              // The EF id is taken from the last two response bytes, or from the two before them
              // when the second-last byte is 0. For example, data ending 12 34 00 05 gives "1234".
              byte bEF0 = bytesEF[(bytesEF.length - 2)];
              byte bEF1 = bytesEF[(bytesEF.length - 1)];
              if (bEF0 == 0)
              {
                bEF[0] = bytesEF[(bytesEF.length - 4)];
                bEF[1] = bytesEF[(bytesEF.length - 3)];
              }
              else
              {
                bEF[0] = bEF0;
                bEF[1] = bEF1;
              }
              // This hex string is both the file to select and the certTables key shown in column
              // 0.
              strEF = StringUtil.byteArrToString(bEF, "");

              System.out.println("strEF : " + strEF);

              certRecord = new CertRecord();
              certRecord.setContainerName(strContainerName);

              rtn = this.TaiCard.selectFile(strEF);
              if (rtn == 0)
              {
                // Type 2 cards use a different expected length for this read and a different
                // layout of the returned dates.
                if (this.cardType != 2)
                {
                  r = this.TaiCard.RunAPDU("00", "4C", "00", "00", "", "16", "");
                }
                else
                {
                  r = this.TaiCard.RunAPDU("00", "4C", "00", "00", "", "00", "");
                }
                sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());

                if (sw.equals("90 00"))
                {
                  // Query Certificate NotBefore, NotAfter
                  if (this.cardType != 2)
                  {
                    // Other card types: both 8-byte dates are copied from offsets 6 and 14 of the
                    // response.
                    byte[] certInfo = r.getData();
                    System.arraycopy(certInfo, 6, notBefore, 0, 8);
                    System.arraycopy(certInfo, 14, notAfter, 0, 8);
                  }
                  else
                  {
                    byte[] certInfo = r.getData();
                    // Type 2: the dates sit at offsets 11 and 25. An 11-byte response only zeroes
                    // the first byte of each buffer, which marks both dates as absent below.
                    if (certInfo.length != 11)
                    {
                      System.arraycopy(certInfo, 11, notBefore, 0, 8);
                      System.arraycopy(certInfo, 25, notAfter, 0, 8);
                    }
                    else
                    {
                      notBefore[0] = 0;
                      notAfter[0] = 0;
                    }
                  }

                  // A zero first byte means no date, shown as eight dashes. The two buffers are
                  // reused for every container, so each pass overwrites them.
                  if (notBefore[0] == 0)
                  {
                    certRecord.setNotBefore("--------");
                  }
                  else
                  {
                    certRecord.setNotBefore(new String(notBefore));
                  }

                  System.out.println("NotBefore : " + new String(notBefore));

                  if (notAfter[0] == 0)
                  {
                    certRecord.setNotAfter("--------");
                  }
                  else
                  {
                    certRecord.setNotAfter(new String(notAfter));
                  }

                  System.out.println("NotAfter : " + new String(notAfter));

                    byte[] x509Bytes = null;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                  // Selects the certificate EF by its two-byte id before reading its contents in
                  // chunks.
                  r = this.TaiCard.RunAPDU("00", "A4", "02", "00", "02", null, strEF);
                  sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
                  if (sw.equals("90 00"))
                  {
                    System.out.println("Read Certificate:");

                    more = false;
                    while (true)
                    {
                      String strMore = "00";
                      if (more) {
                        strMore = "01";
                      }
                      if (this.cardType != 2)
                      {
                      // Type 2 cards are read with instruction 4A, and the other types with
                      // instruction 44. Both loops use the same "00" then "01" continuation P1 as
                      // the name listing.
                      r = this.TaiCard.RunAPDU("00", "44", strMore, "01", "", "C9", "");
                      }
                      else
                      {
                      r = this.TaiCard.RunAPDU("00", "4A", strMore, "00", "", "00", "");
                      }
                      sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
                      if (!sw.equals("90 00"))
                      {
                      System.out.println("ReadFile(EF" + strEF + ") fail, return : " + sw);
                      // When the read fails and the card reported no expiry date, the common name
                      // is set to a fixed message so the row explains why its certificate is
                      // empty.
                      if (notAfter[0] == 0)
                      {
                        certRecord.setCommonName("憑證未載入卡片中");
                      }
                      break;
                      }

                      byte[] readBuffer = r.getData();
                      if (readBuffer.length > 0)
                      {
                        // Like the name listing, each chunk's first byte is a flag, and only the
                        // bytes after it belong to the certificate.
                        baos.write(readBuffer, 1, readBuffer.length - 1);
                      }

                      // A zero flag marks the last chunk. A nonzero flag, or an empty chunk, asks
                      // for more.
                      if ((readBuffer.length > 0) && (readBuffer[0] == 0x00))
                      {
                      // no data to read
                      break;
                      }

                      more = true;
                    }
                    // A failed first read leaves this array empty, and setX509Bytes then parses
                    // nothing. The record is stored either way, so the row still appears.
                    x509Bytes = baos.toByteArray();
                    certRecord.setX509Bytes(x509Bytes);
                    certTables.put(strEF, certRecord);
                  }
                }
                else
                {
                  String msg = "EF" + strEF + " ";
                  msg += getResourceValue(currentMode, errEF800xReadCertMsg);
                  showMessageDialog(msg, "Certificate Inquiry", JOptionPane.ERROR_MESSAGE);
                  // A failed date read stops the whole container loop, so the remaining containers
                  // are not read. Certificates already collected are still listed below.
                  break;
                }
                }
              }
            }
          }
        // Records are listed in EF id order, because Hashtable enumeration has no fixed order. EF
        // ids of equal length sort by text, which matches hex order.
        int certCount = certTables.size();
        if (certCount > 0)
        {
          DefaultTableModel tableModel = (DefaultTableModel)this.tblCerts.getModel();
          String[] listEF = new String[certCount];

          // Leaves one blank row after the certificates, the same spare row clearCertList keeps.
          tableModel.setRowCount(certCount + 1);

          Enumeration certElems = this.certTables.keys();
          int index = 0;
          while (certElems.hasMoreElements())
          {
            listEF[index] = ((String)certElems.nextElement());
            index++;
          }

          Arrays.sort(listEF);

          for (index = 0; index < certCount; index++)
          {
            strEF = listEF[index];
            record = (CertRecord)this.certTables.get(strEF);

            tableModel.setValueAt(strEF, index, 0);
            tableModel.setValueAt(record.getNotBefore(), index, 1);
            tableModel.setValueAt(record.getNotAfter(), index, 2);
            tableModel.setValueAt(record.getCommonName(), index, 3);
            tableModel.setValueAt(record.getContainerName(), index, 4);
          }
        }

        }
    }
    // 偵測是否按下 CapsLock 鍵
        public boolean detectCapsLock()
    {
            boolean ret = false;
            // Queries the real Caps Lock state only on Windows, and catches any error the toolkit
            // raises. On every other OS, or before detection has run, it returns false, so the
            // warnings stay hidden.
            if (currentOS != -1)
            {
                if (currentOS == OS_WINDOWS)
                {
                    try {
                        Toolkit tk = Toolkit.getDefaultToolkit();
                        ret = tk.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
                    } catch (Exception e) {
                        System.out.println("Exception" + e.getMessage());
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }
            return ret;
        }

    /**
     * Builds the login Caps Lock warning on first call and returns the same pane afterwards.
     * resetDialogLang later replaces its English text.
     */
    private JEditorPane getLbCapsLockLogin() {
        if (lbCapsLockLogin == null) {
            lbCapsLockLogin = new JEditorPane();
            lbCapsLockLogin.setBounds(new Rectangle(172, 136, 165, 22));
            lbCapsLockLogin.setForeground(Color.RED);
            lbCapsLockLogin.setEditable(false);
            lbCapsLockLogin.setText("The capital is locked");
            lbCapsLockLogin.setBackground(UIManager.getColor("Button.background"));
        }
        return lbCapsLockLogin;
    }

    /**
     * Same lazy pattern for the Change PIN warning. initialize calls both getters before the caps
     * state is first applied.
     */
    private JEditorPane getLbCapsLockChangePin() {
        if (lbCapsLockChangePin == null) {
            lbCapsLockChangePin = new JEditorPane();
            lbCapsLockChangePin.setBounds(new Rectangle(173, 91, 142, 22));
            lbCapsLockChangePin.setForeground(Color.RED);
            lbCapsLockChangePin.setText("The capital is locked");
            lbCapsLockChangePin.setEditable(false);
            lbCapsLockChangePin.setBackground(UIManager.getColor("Button.background"));
        }
        return lbCapsLockChangePin;
    }

    /**
     * Both fields are set to null before the constructor body runs, so the lazy getters create the
     * panes when initialize first calls them.
     */
    private JEditorPane lbCapsLockLogin = null;
    private JEditorPane lbCapsLockChangePin = null;

    /**
     * Reached from the CardInfo tab, which is enabled only while a card is connected.
     */
    private void getCardInfo()
    {
        String show;
        // The label and serial are fetched only when ReadSN returns 0. Otherwise the numeric code
        // is shown after the title.
        int rtn = TaiCard.ReadSN();
        if ( rtn == 0 )
        {
            show = String.format(" %s %s", TaiCard.GetTWCACardLabel(), TaiCard.GetTWCACardSN());
        }
        else
        {
            show = String.format(" error rtn : %d", rtn );
        }

        lbCardNum.setText(getResourceValue(currentMode, lbCardNumTitle) + show );

        // The type shown is the one detected at the last login, not read from the card again.
        lbCardType.setText(getResourceValue(currentMode, lbCardTypeTitle) + " " + GetCardTypeName());
    }
}
