import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs one of the program's jobs against pages served on 127.0.0.1.
class PageGeneratorTest {
   /**
    * Expected messages come from the bundle named PageGenerator, so assertions follow its text
    * instead of hard-coded strings.
    */
   static ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
   /**
    * Keyed by exact request path such as "/t/index.html"; a path with no entry gets a 404.
    */
   static Map<String, byte[]> pages = new HashMap<>();
   static HttpServer server;
   static String site;
   /**
    * Overwritten by every run or download call, so a test must check it before the next call.
    */
   static String out;
   static String err;
   /**
    * A fresh folder for each test, which JUnit deletes afterwards.
    */
   @TempDir Path dir;

   @BeforeAll
   static void startServer() throws IOException {
      // Kind 0 serves the pages map; binding to port 0 lets the system pick a free port, which the
      // next line reads back.
      server = serve(0);
      site = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @AfterAll
   static void stopServer() {
      server.stop(0);
   }

   // serves the pages; a .cgi page answers its query; a proxy answers "via proxy " and the address asked for
   static HttpServer serve(int kind) throws IOException {
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", ex -> {
         String path = ex.getRequestURI().getPath();
         // With a proxy the client puts the absolute address in the request line, so getRequestURI
         // holds the full URL and the echo shows which site was asked for. A .cgi path returns its
         // raw query, still percent-encoded, so a test sees exactly the query the program built.
         byte[] body = kind == 1 ? ("via proxy " + ex.getRequestURI()).getBytes()
            : path.endsWith(".cgi") ? ex.getRequestURI().getRawQuery().getBytes() : pages.get(path);
         // A length of -1 tells the server no body follows, which suits the 404 case.
         ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         if (body != null) ex.getResponseBody().write(body);
         ex.close();
      });
      http.start();
      return http;
   }

   // runs PageGenerator.main in a child JVM, in the folder dir; keeps its output in out and err
   int run(String... args) throws Exception {
      // Uses the same java executable and class path as the test JVM, so the child finds
      // PageGenerator and its bundle.
      List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
         "-cp", System.getProperty("java.class.path"), "PageGenerator"));
      cmd.addAll(Arrays.asList(args));
      File outFile = dir.resolve("out.log").toFile();
      File errFile = dir.resolve("err.log").toFile();
      // Redirecting to files instead of pipes means a chatty child cannot block on a full buffer;
      // waitFor returns its exit code.
      int exit = new ProcessBuilder(cmd).directory(dir.toFile())
         .redirectOutput(outFile).redirectError(errFile).start().waitFor();
      out = Files.readString(outFile.toPath());
      err = Files.readString(errFile.toPath());
      return exit;
   }

   // reads the list as main does, downloads it into dir/save/, and gives that folder; keeps stderr in err
   Path download(String name, String list, int skipLevels) throws IOException {
      Files.writeString(dir.resolve(name), list);
      PrintStream stderr = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The finally block restores System.err even when reading or downloading throws, so later
      // tests print normally.
      System.setErr(new PrintStream(printed, true));
      try {
         UrlList urlList = new UrlList();
         urlList.readFile(dir.resolve(name).toString(), skipLevels);
         // The save folder is passed with a trailing slash.
         new UrlReplaceDownload(dir + "/save/").replaceDownload(urlList);
      } finally {
         System.setErr(stderr);
      }
      err = printed.toString();
      return dir.resolve("save");
   }

   static String read(Path file) throws IOException {
      return Files.readString(file);
   }

   @Test
   void noArgumentsPrintsUsage() throws Exception {
      assertEquals(255, run());
      assertTrue(out.contains("LIST [SAVEDIR [SKIPLEVELS [PROXYHOST [PROXYPORT]]]]"), out);
   }

   @Test
   void skipLevelThatIsNoNumber() throws Exception {
      // A SKIPLEVELS that is not a number must give the error message followed by the usage text.
      assertEquals(255, run("l.txt", "save", "two"));
      assertTrue(err.contains(bundle.getString("error") + bundle.getString("specifyNumber4skipFolder")), err);
      assertTrue(out.contains(bundle.getString("usage")), out);
   }

   @Test
   void textListIsDownloaded() throws Exception {
      // All 256 byte values, so any charset conversion while saving would fail the byte-for-byte
      // comparison.
      byte[] binary = new byte[256];
      for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
      pages.put("/t/index.html", "<p>index</p>".getBytes());
      pages.put("/t/img/logo.png", binary);
      pages.put("/t/doc.html", "<p>doc</p>".getBytes());
      // a path shorter than "http://", and no newline after the last line
      Files.writeString(dir.resolve("l.txt"), site + "/t/index.html index.html\n"
         + site + "/t/img/logo.png logo.png\n" + site + "/t/doc.html docs/d.html");
      // SAVEDIR is passed with quotes around it, yet files land in save/, and the exit code equals
      // the number of files saved, here 3. The folder comes from the URL and the folder part of
      // the file column is added to it: /t/ plus docs/d.html gives save/t/docs/d.html.
      assertEquals(3, run("l.txt", "\"save\""), err);
      assertTrue(out.contains(bundle.getString("urlCount") + 3), out);
      assertTrue(out.contains("URL = " + site + "/t/img/logo.png\n    =>save/t/img/logo.png"), out);
      assertTrue(out.endsWith("3 files downloaded\n"), out);
      assertEquals("<p>index</p>", read(dir.resolve("save/t/index.html")));
      assertArrayEquals(binary, Files.readAllBytes(dir.resolve("save/t/img/logo.png")));
      assertEquals("<p>doc</p>", read(dir.resolve("save/t/docs/d.html")));
   }

   @Test
   void mistakesAreReportedAndTheRestDownloaded() throws Exception {
      pages.put("/m/a/ok.html", "ok".getBytes());
      // Of four entries, one has no path, one gets a 404, one would climb out of the save folder,
      // and only the last succeeds, so exit code 1 is expected.
      Files.writeString(dir.resolve("m.txt"), site + " nopath.html\n"
         + site + "/m/missing.html missing.html\n"
         + site + "/m/a/ok.html ../../../outside.html\n"
         + site + "/m/a/ok.html ok.html\n");
      // no SAVEDIR: the current folder
      assertEquals(1, run("m.txt"), err);
      assertTrue(err.contains(bundle.getString("wrongUrlFormat") + site + "\n"), err);
      assertTrue(err.contains(bundle.getString("httpError") + "404 Not Found"), err);
      assertTrue(err.contains("path outside save folder"), err);
      // Without SAVEDIR the base is dir; the URL folder m/a/ plus ../../../outside.html would land
      // at dir/../outside.html.
      assertFalse(Files.exists(dir.resolve("../outside.html")));
      assertEquals("ok", read(dir.resolve("m/a/ok.html")));

      // A list file that does not exist makes the program stop with 255 and an error-prefixed
      // message.
      assertEquals(255, run("none.txt", "save"));
      assertTrue(err.startsWith(bundle.getString("error")), err);
   }

   @Test
   void queryParametersAreAppended() throws Exception {
      // The header's middle columns name the query parameters. Row one adds name=A%26B&lang=en,
      // with & encoded; a URL already ending in "?" gets no extra separator; an existing id=1 is
      // kept and joined with &.
      Path save = download("q.txt", "url name lang file\n"
         + site + "/q/a.cgi A&B en a.html\n"
         + site + "/q/a.cgi? x y b.html\n"
         + site + "/q/a.cgi?id=1 x y c.html\n", 0);
      assertEquals("name=A%26B&lang=en", read(save.resolve("q/a.html")));
      assertEquals("name=x&lang=y", read(save.resolve("q/b.html")));
      assertEquals("id=1&name=x&lang=y", read(save.resolve("q/c.html")));
   }

   @Test
   void htmlTableListStartsANewHeaderWithEachTable() throws Exception {
      // The second table brings its own header, so its column is lang rather than name; tags in
      // upper case must match too. The &amp; becomes &, and because the URL already ends in &,
      // a=1& plus lang=en gives a=1&lang=en.
      Path save = download("list.html", "<html><body>\n"
         + "<table border=\"1\">\n<tr><td>url</td><td>name</td><td>file</td></tr>\n"
         + "<tr><td>" + site + "/h/p.cgi</td><td>one</td><td>1.html</td></tr>\n</table>\n"
         + "<table>\n<TR> <TD>url</TD><TD>lang</TD><TD>file</TD></TR>\n"
         + "<TR><TD>" + site + "/h/p.cgi?a=1&amp;</TD><TD>en</TD><TD>2.html</TD></TR>\n</table>\n</body></html>\n", 0);
      assertEquals("name=one", read(save.resolve("h/1.html")));
      assertEquals("a=1&lang=en", read(save.resolve("h/2.html")));
   }

   @Test
   void listIsReadFromFileAndHttpAddresses() throws Exception {
      // the file name's two-byte character lies across the first 32 KB read
      String line = site + "/s/page.html p\u00e9.html\n";
      // Padding puts the two UTF-8 bytes of é at byte offsets 32767 and 32768: the pad plus its
      // newline take 32768 - idx - 1 bytes and the idx ASCII characters of the line follow. The #
      // line must not count as an entry.
      String list = "#".repeat(1024 * 32 - line.indexOf('\u00e9') - 2) + "\n" + line;
      pages.put("/s/list.txt", list.getBytes());
      pages.put("/s/page.html", "page".getBytes());
      Files.writeString(dir.resolve("s.txt"), list);
      for (String address : new String[] {"file://" + dir.resolve("s.txt"), site + "/s/list.txt"}) {
         new UrlList().readFile(address);
         // The static list must be replaced on each readFile, because the second address again
         // expects a count of 1.
         assertEquals(1, UrlList.count, address);
         assertEquals(site + "/s/page.html", UrlList.url[0].url);
         assertEquals("p\u00e9.html", UrlList.file[0], address);
      }
      assertEquals(1, run("file://s.txt", "save"), err);
   }

   @Test
   void linksToListedPagesAreRewritten() throws Exception {
      // Written in ISO-8859-1 so é is a single byte; the rewritten page is read back the same way,
      // so text outside links must survive unchanged.
      pages.put("/r/a/b/page.html", ("<a href=\"" + site + "/r/a/c/other.html\">abs</a>\n"
         + "<a HREF=\"/r/a/c/other.html\">root</a>\n"
         + "<a href=\"../c/other.html\">parent</a>\n"
         + "<a href=\"../../a/c/other.html\">two up</a>\n"
         + "<a href=\"../../../../x.html\">above the host</a>\n"
         + "<a href='./sib.html'>dot</a>\n"
         + "<a href=\"sib.html\">relative</a>\n"
         + "<a href=\"f.cgi?q=*\">star</a> <a href=\"nolist.html\">not listed</a>\n"
         + "<a href=sib.html>unquoted</a> caf\u00e9\n").getBytes(StandardCharsets.ISO_8859_1));
      pages.put("/r/a/c/other.html", "other".getBytes());
      pages.put("/r/a/b/sib.html", "sib".getBytes());
      Path save = download("r.txt", site + "/r/a/b/page.html page.html\n"
         + site + "/r/a/c/other.html other_local.html\n"
         + site + "/r/a/b/sib.html sib_local.html\n" + site + "/r/a/b/f.cgi?q=* f_local.html\n", 0);
      // Absolute, root-relative and ../ forms all point to /r/a/c/other.html, so from r/a/b/ each
      // becomes ../c/other_local.html. Single-quoted and unquoted links come out double-quoted,
      // the * in the query matches literally, and unlisted or unresolvable links stay as they
      // were.
      assertEquals("<a href=\"../c/other_local.html\">abs</a>\n"
         + "<a HREF=\"../c/other_local.html\">root</a>\n"
         + "<a href=\"../c/other_local.html\">parent</a>\n"
         + "<a href=\"../c/other_local.html\">two up</a>\n"
         + "<a href=\"../../../../x.html\">above the host</a>\n"
         + "<a href=\"sib_local.html\">dot</a>\n"
         + "<a href=\"sib_local.html\">relative</a>\n"
         + "<a href=\"f_local.html\">star</a> <a href=\"nolist.html\">not listed</a>\n"
         + "<a href=\"sib_local.html\">unquoted</a> caf\u00e9\n",
         Files.readString(save.resolve("r/a/b/page.html"), StandardCharsets.ISO_8859_1));
      assertTrue(err.contains(bundle.getString("error") + bundle.getString("wrongParentPath")), err);
   }

   @Test
   void skipLevelsDropLeadingFolders() throws Exception {
      // Skipping three levels drops skip, long and b, leaving c/page.html under save.
      pages.put("/skip/long/b/c/page.html", "deep".getBytes());
      Path save = download("k.txt", site + "/skip/long/b/c/page.html page.html\n", 3);
      assertEquals("deep", read(save.resolve("c/page.html")));
   }

   @Test
   void proxyCarriesEveryRequest() throws Exception {
      HttpServer proxy = serve(1);
      try {
         // site.test is never looked up, because only the proxy is contacted.
         Files.writeString(dir.resolve("p.txt"), "http://site.test/p/page.html page.html\n");
         assertEquals(1, run("p.txt", "save", "0", "127.0.0.1", "" + proxy.getAddress().getPort()), err);
         assertEquals("via proxy http://site.test/p/page.html", read(dir.resolve("save/p/page.html")));
      } finally {
         proxy.stop(0);
      }
   }

   @Test
   void printShowsTheListRead() throws Exception {
      // The URL folders v and w plus the x/ from the file column should give a filePath of v/w/x/,
      // while the parameter keeps its leading "?".
      Files.writeString(dir.resolve("v.txt"), site + "/v/w/page.html?id=2 x/saved.html\n");
      new UrlList().readFile(dir.resolve("v.txt").toString());
      PrintStream stdout = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         UrlList.print();
      } finally {
         System.setOut(stdout);
      }
      // filePath is printed with the platform separator, so the expected text is built with it.
      String sep = File.separator;
      for (String line : new String[] {bundle.getString("urlCount") + "1\n[0]\n", "dir[2]    = [w]\n",
            "filename  = [page.html]\nparameter = [?id=2]\nfile      = [saved.html]\n",
            "filePath  = [v" + sep + "w" + sep + "x" + sep + "]\n"}) {
         assertTrue(printed.toString().contains(line), printed.toString());
      }
   }
}
