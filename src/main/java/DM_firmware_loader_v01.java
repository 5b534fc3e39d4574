/*
 * Processing sketch that flashes firmware to a serial device. The draw loop renders port buttons,
 * status text and a progress bar, and refreshes the port list once per second. drawButton both
 * paints each button and dispatches clicks to buttonAction. Connecting a port starts stage1 on its
 * own thread, which identifies the device from its reply to 'Q' (signature) and 'S' (name). Update
 * starts loader on another thread: it decodes a hex-text file, gets the device into its bootloader
 * and sends length-prefixed pages, waiting for a one-byte answer to each. Both threads share
 * state, txtStatus, txtDevice, progress, com and log with the draw loop.
 */
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import processing.core.PApplet;
import processing.serial.Serial;

/// DM firmware loader
//
// read a file in hex text format and send it to the DM via a serial port
// file is supplied by user (button select file)
//
// each page of data starts with its length in 2 bytes (big endian),
// the page sent is this length + 2 bytes

public class DM_firmware_loader_v01 extends PApplet {

/**
 * Set by the file dialog in buttonAction and read by the loader thread.
 */
File selection;       //user file selected
Serial com;
int comIdx=-1;
PrintWriter log;

// display settings 
int MaxTextWidth = 80;  //characters

String portInput = "0";

//states
final byte STATE_START = 1;
final byte STATE_CONNECTED = 2;
final byte STATE_LOAD_RDY = 3;
final byte STATE_LOADING = 4;
final byte STATE_END = 5;


String txtStatus = "Choose serial port..";
String txtDevice = null;
String[] ports=null;
byte[] sigDevice=null;
/**
 * Indexed by button action code: ports use 0..9, 19 is Update and 20 is Disconnect. A true entry
 * means the mouse press was already handled, so one press fires one action.
 */
boolean[] buttonsPushed = new boolean[21];

/**
 * Written by the worker threads and read each frame by draw and drawButton.
 */
byte state = STATE_START;

float progress = 0;

public void setup() {
  for (int i=0; i<buttonsPushed.length; i++) buttonsPushed[i] = false;
  background(0);
  textSize(14);
  log = createWriter("update.log");
  frameRate(25);
}

public void settings() {
  size(600, 490);
}

public void draw() {
  // The latch lets refreshPorts run once per second: it is cleared after a refresh in the first
  // half-second and set again only in the second half.
  if ((millis()%1000)<500 && refreshAble) {
    refreshAble = false;
    refreshPorts();
  } else {
    if ((millis()%1000)>500) refreshAble = true;
  }
  background(0);
  stroke(180);
  line(150, 0, 150, height);
  if (ports!=null) {
    //iterate through ports to print them on screen
    for (int i = 0; i < ports.length && i<10; i++) 
      if (ports[i] != null) {
        // The action code equals the port index, so buttonAction can open ports[act]. Only the
        // first 10 ports get a button.
        drawButton(ports[i], 10, 30+i*40, 139, 60+i*40, i);
      }
  }
  if (state==STATE_CONNECTED || state==STATE_LOAD_RDY || state==STATE_END)
    drawButton("Disconnect", 10, height-40, 139, height-10, 20);
  if (state==STATE_LOAD_RDY)
    drawButton("Update", 162, height-40, 289, height-10, 19);    
  colorText();
  text("Com ports: ", 10, 20);
  text(txtStatus, 170, 20);
  if (txtDevice!=null) text(txtDevice, 170, 40);


  // draw progress bar
  if (state == STATE_LOADING || state == STATE_END) {
    // Progress is a percentage scaled to 400 px, e.g. 25 gives a 100 px fill.
    int barWidth = 400, 
      fillWidth = parseInt(progress * barWidth / 100);
    fill(0);
    stroke(240);
    rect(170, 60, barWidth, 20);
    fill(60, 60, 90);
    rect(170, 60, fillWidth, 20);
  }
}




/**
 * -1 does nothing, 20 disconnects, 19 picks a file and starts loader, and any other code is an
 * index into ports.
 */
public void buttonAction(int act) {
  switch(act) {
  case -1:
    return;
  case 20:
    state = STATE_START;
    if (com != null) com.stop();
    txtDevice=null;
    txtStatus="Choose serial port";
    return;
  case 19:
    // button upload
    txtStatus="Choose update file";
    JFileChooser fc = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("DM update file", "dma");
    fc.setFileFilter(filter);
    // The modal dialog blocks the draw thread until it closes.
    int ret = fc.showOpenDialog(null);
    if (ret == JFileChooser.APPROVE_OPTION) {
      state = STATE_LOADING;
      selection = fc.getSelectedFile();
      progress = 0;
      thread("loader");
    }
    return;
  default:
    txtDevice=null;
    try {
      // State is set before the port opens. On failure it returns to STATE_START so the port
      // buttons respond again.
      state  = STATE_CONNECTED;
      if (com != null) com.stop();
      com = new Serial(this, ports[act], 115200);
      updateStatus("Connecting to "+ports[act]);
      thread("stage1");
    }
    catch(RuntimeException e) {
      updateStatus("Could not open port "+ports[act]);
      state=STATE_START;
    }

    return;
  }
}




// thread for com communication
public void stage1() {
  // Stays as shown unless a valid signature arrives.
  txtDevice="no supported device found";
  byte ans=0;

  //flush com
  com.clear();

  // request signature
  com.write('Q');
  delay(250); // wait for reply
  // After a fixed 250 ms wait, readBytesUntil returns null if no zero byte has arrived yet.
  sigDevice = com.readBytesUntil(0);
  if (sigDevice!=null) log.println("Signature: "+byteA2hex(sigDevice));
  log.flush();
  // A valid reply is 19 signature bytes plus the zero terminator. checkSig compares only the first
  // 19.
  if (sigDevice!=null && sigDevice.length==20) {
    com.write('S');
    delay(250); // wait for reply
    txtDevice = com.readStringUntil(0);
    if (txtDevice==null) txtDevice="null";
    else txtDevice = txtDevice.trim();


    ans = checkSig(sigDevice);
    // If the device is not supported, state stays STATE_CONNECTED, so only Disconnect responds.
    if (ans==2) {
      txtStatus="Found supported device:";
      state = STATE_LOAD_RDY;
    } else if (ans==1) {
      txtStatus="Found empty device (no FW loaded):";
      state = STATE_LOAD_RDY;
    } else {
      txtStatus="Device not supported:";
    }
  }
}


// thread for com communication
public void loader() {

  // Runs on its own thread, started after a file is chosen, and uses the port opened by the
  // connect action.
  log.println("Update file: "+selection.getAbsolutePath());
  log.flush();
  println(selection.getAbsolutePath());
  byte[] rawData = loadBytes(selection.getAbsolutePath());
  int fullLength = rawData.length;
  // The file holds two hex characters per byte, e.g. text "0003A1B2C3" decodes to bytes 00 03 A1
  // B2 C3. Decoding stops at a zero byte or when fewer than two characters remain.
  byte[] fileContent = new byte[fullLength/2];
  int frameSize = 0;
  log.println("File size: "+fullLength);
  log.flush();
  int idx = 0;
  byte tmp;
  while (idx<fullLength-1 && rawData[idx]!=0) {
    // The byte cast wraps, but the bit pattern is still correct: 'F' gives 240, stored as -16
    // (0xF0), and adding the low digit fills the low nibble.
    tmp = (byte)(16*ascii2hex(rawData[idx]));
    tmp += ascii2hex(rawData[idx+1]);
    fileContent[idx/2] = tmp;
    idx+=2;
  }
  fullLength = idx/2;
  updateStatus("Update size: "+fullLength+" bytes");  

  int pg=1;
  int attempts = 0;
  byte[] comAns = null;
  byte ans = 0;

  //query device for bootloader
  for (attempts=1; attempts<5 && ans!=1; attempts++) {
    ans=0;
    txtDevice="no device found";

    //flush com
    com.clear();
    // request signature
    com.write('Q');
    delay(250); // wait for com
    sigDevice = com.readBytesUntil(0);
    if (sigDevice!=null) log.println("Signature: "+byteA2hex(sigDevice));
    log.flush();

    if (sigDevice!=null && sigDevice.length==20) {
      //retrieve name
      com.write('S');
      delay(250); // wait for reply
      txtDevice = com.readStringUntil(0);
      if (txtDevice==null) txtDevice="null";
      else txtDevice = txtDevice.trim();
      ans = checkSig(sigDevice);
    }

    // process ans
    if (ans==2) {
      // supported jumperless device - send boot command
      updateStatus("Sending jumperless boot command... "+attempts);
      com.write(jumperlessCmd); 
      delay(200);
    } else if (ans!=1) {
      updateStatus("No responce... "+attempts);
      delay(300);
    }
  }

  if (ans!=1) {
    updateStatus("Could not find valid bootloader");
    log.close();
    com.stop();
    exit();
  }

  attempts = 0;

  //load firmware data
  idx=0;
  while (idx<fullLength && attempts<5) {

    //prepare data
    frameSize = ((fileContent[idx]&0xFF)<<8) | (fileContent[idx+1]&0xFF);
    frameSize += 2;
    log.println("Page: "+pg+". Size: "+frameSize);
    log.flush();
    byte[] frame = new byte[frameSize];
    for (int i=0; i<frameSize; i++) frame[i] = fileContent[idx + i];
    log.println(byteA2hex(frame));
    log.flush();

    // --- check of com buffers before sending data ---
    comAns = new byte[20];
    // Reads 20-byte chunks with a 50 ms timeout until one comes back empty, so leftover bytes are
    // not taken as this page's answer. The initial non-empty array makes the loop run at least
    // once.
    while (comAns.length>0) {
      comAns = comRx(50, 20);
      if (comAns.length>0) {
        log.println("Serial trash -> "+byteA2hex(comAns));
        log.flush();
      }
    }

    com.write(frame);
    
    // Uses the offset before this page, so 100 is only reached when it is set at the end.
    progress = 100.0F * parseFloat(idx) / parseFloat(fullLength);
    updateStatus("Burning page "+pg);
    delay(200);

    // check answer - wait for 2000ms
    comAns = comRx(2000, 1);
    if (comAns.length>0) {
      log.println("Serial answer -> "+byteA2hex(comAns));
      log.flush();
    }

    // Subtracting frameSize cancels the idx+=frameSize below, so the same page is sent again.
    // attempts counts consecutive failures, is reset on success, and stops the loop at 5.
    if (comAns.length<=0) {
      updateStatus("no answer");
      attempts++;
      idx -= frameSize;
    } else if (comAns[0]!=ERROR_OK) {
      attempts++;
      String errType = "unknown (0x"+bin2hex(comAns[0])+")";
      if (comAns[0] == ERROR_CRC) errType = "CRC";
      updateStatus(errType + " error for page "+pg+" failed. retry "+attempts);

      idx -= frameSize;
    } else {
      // page accepted - go to next page
      attempts = 0;
      pg++;
    }

    //wait after transmission
    delay(200);
    com.clear();

    idx+=frameSize;
  }

  // Reaching 5 means the loop ended on failures instead of at the end of the data.
  if (attempts==5) {
    updateStatus("Error");
  } else {
    updateStatus("Done.");
    progress = 100;
  }

  log.close();
  com.stop();
  state = STATE_END;
}

boolean refreshAble=true;
/**
 * Port names listed in exclude-serial.txt are hidden, compared after trimming. If that file is
 * missing, every port is shown. The filtered array keeps the full length, and its trailing null
 * slots are skipped by draw.
 */
public void refreshPorts() {
  String[] tmpList = Serial.list();
  String[] exclude = loadStrings("exclude-serial.txt");
  if (exclude == null) {
    ports = tmpList;
    println("null");
    return;
  } else if (tmpList == null) {
    ports = null;
    return;
  }
  ports = new String[tmpList.length];
  boolean isExcluded;
  int j = 0;
  for (int i = 0; i < tmpList.length; i++) {
    isExcluded = false;
    for (int k = 0; k < exclude.length; k++) {
      if (trim(tmpList[i]).equals(trim(exclude[k]))) {
        isExcluded = true;
      }
    }
    if (!isExcluded) {
      ports[j] = tmpList[i];
      j++;
    }
  }
}



/**
 * Busy-waits until len bytes are buffered or timeOut ms pass. It then reads at most len bytes,
 * returning an empty array if nothing arrived.
 */
public byte[] comRx(int timeOut, int len) {
  int timeStart = millis();

  byte[] comBuffer = new byte[len];

  // wait for full buffer or timeout
  while (com.available()<len && (timeStart+timeOut)>millis());

  //shrink buffer to available bytes
  int availableBytes = com.available();
  if (availableBytes<len) comBuffer = new byte[availableBytes];
  //copy available bytes
  com.readBytes(comBuffer);

  return comBuffer;
}



/**
 * Only while state is STATE_START do port buttons react. Codes above 18 (Update, Disconnect) react
 * in any state. Releasing the mouse clears the pushed flag.
 */
public void drawButton(String txt, int x, int y, int x2, int y2, int act) {
  if (act<0 || act>20)return;
  if ((mouseX>=x && mouseX<=x2) && (mouseY>=y && mouseY<=y2) && (state==STATE_START || act>18)) {
    if (mousePressed) { 
      colorPressed();

      if (!buttonsPushed[act]) {
        buttonAction(act);
      }
      buttonsPushed[act] = true;
    } else {
      colorHover();
      buttonsPushed[act] = false;
    }
  } else {
    colorDefault();
    if (!mousePressed) {
      buttonsPushed[act] = false;
    }
  }
  rect(x, y, x2-x, y2-y);
  colorText();
  // The +6 offset vertically centres 14 px text in the button.
  text(txt, x+10, y+(y2-y)/2+6);
}
public void colorPressed() {
  stroke(180);
  fill(110, 40, 40);
}
public void colorText() {
  fill(240);
  noStroke();
  textSize(14);
}
public void colorDefault() {
  stroke(180);
  fill(50, 50, 80);
}
public void colorHover() {
  stroke(180);
  fill(60, 60, 90);
}


// supported devices + ofsett for FW version
byte[][] supDevices = { 
  {'D', 'M', ' ', 'B', 'O', 'O', 'T', 'L', 'O', 'A', 'D', 'E', 'R', ' ', '_', '0', '0', 'E', 'F'}, 
  {'G', 'P', 'I', 'O', ' ', 'T', 'e', 'm', 'p', 'l', 'a', 't', 'e', ' ', 'D', 'M', '0', '0', '0'}
};

/**
 * '1' means the byte at that offset must match and '0' means it is ignored. The second row accepts
 * any value in its last two bytes.
 */
byte[][] supMask = { 
  {'1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1'}, 
  {'1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', '0'}
};
/**
 * A true entry makes checkSig return 2, which loader answers with jumperlessCmd. False returns 1,
 * which loader treats as the bootloader being reached.
 */
boolean[] supReboot = {false, true};

// return 2 - supported device bootloader variant
//        1 - supported empty device
//        0 - not supported device
public byte checkSig(byte[] sig) {
  // Each supDevices row is 19 bytes, matching the 20-byte reply minus its terminator. The first
  // row that matches wins.
  for (byte i=0; i<supDevices.length; i++) {
    boolean  ans = true;
    for (byte ofs=0; ofs<supDevices[0].length; ofs++) {
      if (supMask[i][ofs]=='1') {
        if (sig[ofs]!=supDevices[i][ofs]) ans=false;
      }
    }

    if (ans) {
      if (supReboot[i]) {
        return 2;
      } else {
        return 1;
      }
    }
  }
  return 0;
}

// boot command and bootloader answer codes
byte[] jumperlessCmd={'J', 'U', 'M', 'P', 'E', 'R', 'L', 'E', 'S', 'S', ' ', 'B', 'O', 'O', 'T', 0};
/**
 * The single answer byte per page: ERROR_OK accepts the page and ERROR_CRC gets its own message.
 * Any other value is reported in hex as unknown.
 */
final byte ERROR_OK=0x11;
final byte ERROR_CRC=0x22;
final byte ERROR_TIMEOUT=0x33;
final byte ERROR_PAGESIZE=0x44;
final byte BOOT_CRC_OK=(byte)0xBB;
final byte BOOT_CRC_FAIL=(byte)0xAA;



/**
 * Shows the text on screen and appends it to update.log. A null argument is logged as "Null".
 */
public void updateStatus(String in) {
  txtStatus=in;
  if (in == null) in = "Null";
  log.println(in);
  log.flush();
}


/**
 * Each byte becomes two uppercase hex digits and a space, e.g. {0x1F, 0x0A} gives "1F 0A ". A null
 * array gives an empty string.
 */
public String byteA2hex(byte[] in) {
  String ans="";
  if (in!=null) {
    for (int i=0; i< in.length; i++) {
      ans+=bin2hex(in[i]);
    }
  }
  return ans;
}

/**
 * Maps one hex digit character of either case to 0..15. Any other character yields 0.
 */
public byte ascii2hex(byte in) {
  if (in>='0' && in<='9') return (byte)(in-'0');
  if (in>='A' && in<='F') return (byte)(in-'A'+10);
  if (in>='a' && in<='f') return (byte)(in-'a'+10);
  return 0;
}

/**
 * Expects a value from 0 to 15.
 */
public char bin2hex1(byte in) {
  if (in<10) return (char)('0'+in);
  if (in<16) return (char)('A'+in-10);
  return '0';
}

public String bin2hex(byte in) {
  char[] ans = new char[3];
  byte tmp;
  ans[0] = '0';
  ans[1] = '0';
  ans[2] = ' ';
  // Masking in int arithmetic keeps a negative byte's sign out of the result: 0xBB gives 0xB0/16 =
  // 11, which is 'B'.
  tmp = (byte)((in&0xf0)/16);
  ans[0] = bin2hex1(tmp);
  tmp = (byte)(in&0x0f);
  ans[1] = bin2hex1(tmp);
  return new String(ans);
}

/**
 * Starts the sketch by class name, appending any command-line arguments.
 */
public static void main(String[] passedArgs) {
  String[] appletArgs = {"DM_firmware_loader_v01"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
