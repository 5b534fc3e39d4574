/*
 * JUnit tests that drive a DM_firmware_loader_v01 sketch against a Python device process, which
 * each test starts with a mode and a flash file. startDevice launches that process, and connect
 * then selects its port through the sketch's button handler. update goes on to run a full load and
 * checks that the flashed bytes equal the file's hex text. stopDevice runs after each test and
 * closes the sketch's serial port and the process; tests with several cases also call it between
 * cases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.serial.Serial;

// The loader's jobs, each against the DM device stand-in of stubs/, which links its port under /dev (root).
// The working directory is the sketch path: update.log and data/exclude-serial.txt are the tests' own.
public class DM_firmware_loader_v01Test {
  static final String PORT = "/dev/ttyACM42";
  /**
   * Paths.get throws if the basedir property is unset, so the tests need the build to pass it.
   */
  static final Path STUBS = Paths.get(System.getProperty("basedir"), "stubs");
  /**
   * A relative path where the device writes what it is sent; update compares it with the source
   * file.
   */
  static final Path FLASH = Paths.get("flash.bin");
  static final Path LOG = Paths.get("update.log");
  static final Path EXAMPLE = STUBS.resolve("example.dma");

  DM_firmware_loader_v01 sketch = new DM_firmware_loader_v01();
  Process device;

  void startDevice(String mode, String... options) throws Exception {
    // Removing the old flash file keeps bytes from an earlier run from passing the comparison.
    Files.deleteIfExists(FLASH);
    List<String> command = new ArrayList<>(List.of("python3", STUBS.resolve("dm_device.py").toString(),
        PORT, "--mode", mode, "--flash", FLASH.toString()));
    command.addAll(List.of(options));
    device = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Blocks until the device prints its first line, so its port exists before the sketch lists
    // ports.
    new BufferedReader(new InputStreamReader(device.getInputStream())).readLine(); // linked
  }

  @After
  public void stopDevice() throws Exception {
    // This may run twice in one test, once between cases and again as @After.
    if (sketch.com != null) sketch.com.stop();
    if (device != null) {
      device.destroy();
      device.waitFor();
    }
  }

  static boolean within5s(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 50 times, 100 ms apart, then checks once more and returns that result instead of
    // throwing.
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    return condition.getAsBoolean();
  }

  List<String> listed() {
    // The copy leaves sketch.ports untouched, and dropping nulls lets the result match
    // Serial.list().
    List<String> ports = new ArrayList<>(Arrays.asList(sketch.ports));
    ports.removeIf(Objects::isNull);
    return ports;
  }

  static List<String> without(List<String> ports, String port) {
    List<String> rest = new ArrayList<>(ports);
    // Removes only the first match, and a port absent on this machine leaves the copy unchanged.
    rest.remove(port);
    return rest;
  }

  // setup()'s log, then the stand-in's port button pressed; waits for stage1() to answer
  void connect() throws Exception {
    Files.deleteIfExists(LOG);
    sketch.log = sketch.createWriter("update.log");
    sketch.refreshPorts();
    // The port's position in the listed ports is the index the button handler takes.
    sketch.buttonAction(listed().indexOf(PORT));
    // The result is ignored here; later assertions on status and state catch a timeout.
    within5s(() -> !sketch.txtStatus.startsWith("Connecting"));
  }

  @Test
  public void startRunsSetupAndDrawListsThePorts() throws Exception {
    startDevice("app");
    Files.deleteIfExists(LOG);
    PApplet.runSketch(new String[] {"DM_firmware_loader_v01"}, sketch);
    assertTrue(within5s(() -> sketch.ports != null && Arrays.asList(sketch.ports).contains(PORT)));
    assertTrue(Files.exists(LOG));
    assertEquals(600, sketch.width);
    assertEquals(490, sketch.height);
    // Stops the draw loop that runSketch started.
    sketch.getSurface().stopThread();
  }

  @Test
  public void portListLeavesOutThePortsTheExcludeFileNames() throws Exception {
    startDevice("app");
    sketch.sketchPath();
    List<String> all = Arrays.asList(Serial.list());
    assertTrue(all.contains(PORT));
    Path exclude = Files.createDirectories(Paths.get("data")).resolve("exclude-serial.txt");
    try {
      Files.write(exclude, List.of("/dev/ttyS0"));
      sketch.refreshPorts();
      assertEquals(without(all, "/dev/ttyS0"), listed());
      // Spaces around an entry still exclude the port, so entries are trimmed.
      Files.write(exclude, List.of("/dev/ttyS0", " " + PORT + " "));
      sketch.refreshPorts();
      assertEquals(without(without(all, "/dev/ttyS0"), PORT), listed());
    } finally {
      // Deleting in finally keeps the exclude file from hiding ports in other tests.
      Files.delete(exclude);
    }
    sketch.refreshPorts();
    assertEquals(all, listed());
  }

  @Test
  public void connectIdentifiesTheDeviceBySignature() throws Exception {
    String[][] cases = {
      {"app", "Found supported device:", "DM GPIO firmware"},
      {"boot", "Found empty device (no FW loaded):", "DM bootloader"},
      {"other", "Device not supported:", "Other device"}};
    for (String[] c : cases) {
      startDevice(c[0]);
      connect();
      assertEquals(c[1], sketch.txtStatus);
      assertEquals(c[2], sketch.txtDevice);
      // Only the unsupported device stops at CONNECTED; the firmware and the bootloader both reach
      // LOAD_RDY.
      assertEquals(c[0].equals("other") ? sketch.STATE_CONNECTED : sketch.STATE_LOAD_RDY, sketch.state);
      assertTrue(Files.readString(LOG).contains("Signature: "));
      // Closes this case's port and process so the next case can link the same port again.
      stopDevice();
    }
    // No device links this port, so opening it fails and the state stays at START.
    sketch.ports = new String[] {"/dev/ttyACM49"};
    sketch.buttonAction(0);
    assertEquals("Could not open port /dev/ttyACM49", sketch.txtStatus);
    assertEquals(sketch.STATE_START, sketch.state);
  }

  @Test
  public void disconnectClosesThePort() throws Exception {
    startDevice("app");
    connect();
    // Here button index 20 acts as disconnect.
    sketch.buttonAction(20);
    assertFalse(sketch.com.active());
    assertEquals(sketch.STATE_START, sketch.state);
    assertEquals("Choose serial port", sketch.txtStatus);
    assertNull(sketch.txtDevice);
  }

  // the file chooser's selection, then loader() as its thread runs it
  String update(Path file, String... deviceOptions) throws Exception {
    startDevice("app", deviceOptions);
    connect();
    // Sets what the file chooser would, then calls loader() on the test thread so it finishes
    // before the checks.
    sketch.selection = file.toFile();
    sketch.state = sketch.STATE_LOADING;
    sketch.loader();
    assertEquals("Done.", sketch.txtStatus);
    assertEquals(100, sketch.progress, 0);
    assertEquals(sketch.STATE_END, sketch.state);
    // The file holds hex text, which is parsed and compared byte for byte with the device's flash.
    assertArrayEquals(HexFormat.of().parseHex(Files.readString(file).trim()), Files.readAllBytes(FLASH));
    String log = Files.readString(LOG);
    assertTrue(log.contains("Sending jumperless boot command... 1"));
    assertTrue(log.contains("Page: 3. Size: 18\n00 10 A0 A1 A2"));
    return log;
  }

  @Test
  public void updateRebootsIntoTheBootloaderAndBurnsEveryPage() throws Exception {
    // A clean run writes no "error" to the log.
    assertFalse(update(EXAMPLE).contains("error"));
    stopDevice();
    // a zero byte ends the hex text: the zeros after it are no pages
    update(Files.write(Paths.get("padded.dma"), (Files.readString(EXAMPLE).trim() + "\0\0\0\0").getBytes()));
  }

  @Test
  public void updateSendsAPageAgainAfterACrcError() throws Exception {
    // The device option makes page 1 fail its CRC once, and the log shows the first retry.
    assertTrue(update(EXAMPLE, "--crc-error-page", "1").contains("CRC error for page 1 failed. retry 1"));
  }

  @Test
  public void signatureRuleLeavesOnlyTheFirmwareVersionFree() {
    // checkSig returns 2 for firmware, 1 for the bootloader and 0 otherwise; "DM0XY" passes with
    // any XY, while changing 0 to 1, or F to G in the bootloader text, is rejected.
    assertEquals(2, sketch.checkSig("GPIO Template DM0XY\0".getBytes()));
    assertEquals(0, sketch.checkSig("GPIO Template DM1XY\0".getBytes()));
    assertEquals(1, sketch.checkSig("DM BOOTLOADER _00EF\0".getBytes()));
    assertEquals(0, sketch.checkSig("DM BOOTLOADER _00EG\0".getBytes()));
  }
}
