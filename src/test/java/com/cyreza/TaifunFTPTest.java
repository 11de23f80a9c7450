package com.cyreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaifunFTPTest {
  /**
   * The content holds CR LF and one byte above 127 (é is a single byte in ISO-8859-1). A binary
   * transfer must keep all of these bytes unchanged, while a transfer that altered line endings or
   * characters would fail the byte comparison.
   */
  private static final byte[] CONTENT = "line\r\nend \u00e9".getBytes(StandardCharsets.ISO_8859_1);

  public static class Screen extends Form {
    /**
     * A CopyOnWriteArrayList lets another thread append events while the test thread polls and
     * removes them.
     */
    final List<List<Object>> events = new CopyOnWriteArrayList<>();

    @Override
    public void dispatchEvent(Component component, String eventName, Object... args) {
      // Only the event name and the first two arguments, the success flag and the response, are
      // kept for comparison.
      events.add(Arrays.asList(eventName, args[0], args[1]));
    }
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private DefaultFtpServer server;
  private File home;
  private BaseUser user;
  private Screen screen;
  private TaifunFTP ftp;

  @Before
  public void setUp() throws Exception {
    home = tmp.newFolder("home");
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    user = new BaseUser();
    user.setName("user");
    user.setPassword("secret");
    user.setHomeDirectory(home.getPath());
    // WritePermission is needed for uploads and for creating directories;
    // uploadFailuresAreReported removes it to force a refused upload.
    user.setAuthorities(List.of(new WritePermission()));
    factory.getUserManager().save(user);
    server = (DefaultFtpServer) factory.createServer();
    server.start();
    screen = Robolectric.buildActivity(Screen.class).create().get();
    ftp = new TaifunFTP(screen);
    ftp.ServerAddress("127.0.0.1");
    ftp.UserId("user");
    ftp.Password("secret");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * This waits at most 400 passes of 25 ms, 10 seconds in all, and fails with "no event" on
   * timeout. It removes and returns the oldest event, so consecutive expect calls consume events
   * in dispatch order.
   */
  private List<Object> event() throws InterruptedException {
    for (int i = 0; i < 400 && screen.events.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    assertFalse("no event", screen.events.isEmpty());
    return screen.events.remove(0);
  }

  /**
   * Comparing lists means the response must match exactly, whether it is a String or a List of
   * paths.
   */
  private void expect(String eventName, boolean successful, Object response) throws InterruptedException {
    assertEquals(Arrays.asList(eventName, successful, response), event());
  }

  /**
   * This writes a file under the server home and creates any missing parent folders, so
   * "docs/a.bin" becomes home/docs/a.bin.
   */
  private void remote(String name, byte[] content) throws Exception {
    File file = new File(home, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
  }

  /**
   * This writes directly under the temporary root without creating folders, so the name must not
   * contain a folder that does not exist.
   */
  private File local(String name, byte[] content) throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content);
    return file;
  }

  @Test
  public void downloadsOneFile() throws Exception {
    remote("docs/a.bin", CONTENT);
    String dir = tmp.getRoot() + "/in";
    ftp.Download("file://" + dir, "/docs", "a.bin");
    expect("AfterDownload", true, List.of(dir + "/a.bin"));
    assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "a.bin").toPath()));
  }

  @Test
  public void downloadsAllPlainFilesIntoNewDirectory() throws Exception {
    remote("docs/a.txt", "a".getBytes());
    remote("docs/b.txt", "b".getBytes());
    new File(home, "docs/sub").mkdir();
    String dir = tmp.getRoot() + "/new/in";
    // An empty file name downloads every plain file in the remote folder. The sub folder is
    // skipped, and the missing local folders new/in are created.
    ftp.Download("file://" + dir, "/docs", "");
    List<Object> event = event();
    assertEquals(true, event.get(1));
    // Sets are compared because the order of the listing is not fixed.
    assertEquals(new HashSet<>(List.of(dir + "/a.txt", dir + "/b.txt")), new HashSet<>((List<?>) event.get(2)));
    assertEquals(new HashSet<>(List.of("a.txt", "b.txt")), new HashSet<>(List.of(new File(dir).list())));
  }

  @Test
  public void uploadsFileKeepingBytes() throws Exception {
    new File(home, "up").mkdir();
    // The local file is given as a URI and the remote folder as a path; the file keeps its name,
    // u.bin, on the server.
    ftp.Upload("file://" + local("u.bin", CONTENT), "/up");
    expect("AfterUpload", true, "successfully uploaded");
    assertArrayEquals(CONTENT, Files.readAllBytes(new File(home, "up/u.bin").toPath()));
  }

  @Test
  public void uploadsAsAsciiWhenNotBinary() throws Exception {
    ftp.UseFileTypeBinary(false);
    ftp.Upload("file://" + local("t.txt", "a\r\nb".getBytes()), "/");
    expect("AfterUpload", true, "successfully uploaded");
    // With the binary type off, the file is stored with LF line endings, so "a\r\nb" arrives as
    // "a\nb".
    assertEquals("a\nb", new String(Files.readAllBytes(new File(home, "t.txt").toPath())));
  }

  @Test
  public void createsDirectoryOnceOnly() throws Exception {
    ftp.CreateDirectory("/made");
    expect("AfterCreatingDirectory", true, "directory successfully created");
    assertTrue(new File(home, "made").isDirectory());
    // The second attempt fails because the folder already exists.
    ftp.CreateDirectory("/made");
    expect("AfterCreatingDirectory", false, "failed to create directory");
  }

  @Test
  public void wrongPasswordFailsLogin() throws Exception {
    ftp.Password("wrong");
    ftp.CreateDirectory("/made");
    expect("AfterCreatingDirectory", false, "Error during login: check userid and password");
    assertFalse(new File(home, "made").exists());
  }

  @Test
  public void assetPathsAreRefusedAtOnce() throws Exception {
    // Paths beginning with "//" point into the assets and are refused. The events are read
    // straight from the list without waiting, so both must already have been dispatched by the
    // time the calls return.
    ftp.Download("//assets", "/", "a.txt");
    ftp.Upload("//a.txt", "/");
    assertEquals(List.of(
        Arrays.asList("AfterDownload", false, "Sorry, can't download files to the assets."),
        Arrays.asList("AfterUpload", false, "Sorry, can't upload files from the assets.")), screen.events);
    // A connection count of zero shows that both refusals happen before any connection to the
    // server.
    assertEquals(0, server.getServerContext().getFtpStatistics().getTotalConnectionNumber());
  }

  @Test
  public void downloadFailuresAreReported() throws Exception {
    remote("x", CONTENT);
    String dir = tmp.getRoot() + "/in";
    // The name "../x" is rejected before any transfer, so no copy escapes into the temporary root.
    ftp.Download("file://" + dir, "/", "../x");
    expect("AfterDownload", false, "Invalid file name: ../x");
    assertFalse(new File(tmp.getRoot(), "x").exists());
    ftp.Download("file://" + dir, "/", "missing");
    expect("AfterDownload", false, "failed to download missing");
    ftp.Download("file://" + dir, "/none", "x");
    expect("AfterDownload", false, "failed to change directory to /none");
    // The local folder must exist here, or list() would return null. It exists but holds no file,
    // including none left over from the missing download.
    assertEquals(0, new File(dir).list().length);
  }

  @Test
  public void uploadFailuresAreReported() throws Exception {
    ftp.Upload("file://" + tmp.getRoot() + "/missing.txt", "/");
    // A missing local file must fail, but its response text is not checked.
    assertEquals(false, event().get(1));
    String file = "file://" + local("u.bin", CONTENT);
    ftp.Upload(file, "/none");
    expect("AfterUpload", false, "failed to change directory to /none");
    // Saving the user with no authorities makes the server refuse the store while login still
    // succeeds.
    user.setAuthorities(List.of());
    server.getUserManager().save(user);
    ftp.Upload(file, "/");
    expect("AfterUpload", false, "failed to upload u.bin");
    assertEquals(0, home.list().length);
  }

  @Test
  public void localNamesResolveUnderExternalStorage() throws Exception {
    remote("a.txt", CONTENT);
    File sd = Environment.getExternalStorageDirectory();
    String[][] cases = {{"/slash", sd + "/slash/a.txt"}, {"plain", sd + "/plain/a.txt"}};
    for (String[] nameAndPath : cases) {
      ftp.Download(nameAndPath[0], "/", "a.txt");
      expect("AfterDownload", true, List.of(nameAndPath[1]));
      assertArrayEquals(CONTENT, Files.readAllBytes(new File(nameAndPath[1]).toPath()));
    }
  }
}
