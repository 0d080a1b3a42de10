/*
 * Reads a URL list file, tries to download each listed URL into a save folder, and exits with the
 * number of files saved as its status. Arguments are positional: list file, save folder, a count
 * of levels to skip passed to UrlList.readFile, proxy host and proxy port. The proxy is set
 * through system properties before any connection opens.
 */
import java.io.File;
import java.util.ResourceBundle;

public class PageGenerator {
   public static void main(String[] args) {
      // printUsage exits the JVM with -1, so args[0] below is only read when at least one argument
      // was given.
      if (args.length < 1) {
         printUsage();
      }
      String listFile = args[0];
      String saveDir      = "";
      int skipLevels      = 0;
      String proxyHost    = "";
      String proxyPort    = "";

      if (args.length >= 2)
         saveDir = args[1];

      try {
         if (args.length >= 3)
            skipLevels = Integer.parseInt(args[2]);
      } catch (NumberFormatException nfe) {
         ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
         System.err.println(bundle.getString("error") + bundle.getString("specifyNumber4skipFolder"));
         printUsage();
      }
      if (args.length >= 4)
         proxyHost = args[3];
      if (args.length >= 5)
         proxyPort = args[4];

      // Surrounding quotes are removed only when the folder is longer than three characters, and a
      // trailing separator is added so file paths can be appended directly, e.g. "\"out\"" becomes
      // "out/" on Unix.
      if (saveDir.length() > 0) {
         if (saveDir.charAt(0) == '"'
         && saveDir.charAt(saveDir.length() - 1) == '"'
         && saveDir.length() > 3) {
            saveDir = saveDir.substring(1, saveDir.length() - 1);
         }
         if (saveDir.charAt(saveDir.length() - 1) != File.separatorChar) {
            saveDir += File.separatorChar;
         }
      }

      if (proxyHost.length() > 0) {
         System.getProperties().put("proxySet", "true");
         System.getProperties().put("proxyHost", proxyHost);
         if (proxyPort.length() > 0)
            System.getProperties().put("proxyPort", proxyPort);
      }
      int downloadFiles = 0;
      try {
         UrlList list = new UrlList();
         list.readFile(listFile, skipLevels);
         downloadFiles = new UrlReplaceDownload(saveDir).replaceDownload(list);
         ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
         print(downloadFiles + bundle.getString("filesDownloaded"));
      } catch (Exception e) {
         e.printStackTrace();
      }
      // The exit status is the download count, so 0 covers both nothing saved and an exception
      // caught above.
      System.exit(downloadFiles);
   }
   
   static void print(String str) {
      System.out.println(str);
   }

   static void printUsage() {
      ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
      print(bundle.getString("usage"));
      System.exit(-1);
   }
}
