/*
 * Downloads each entry of a UrlList to a file under a save folder, rewriting href links inside
 * HTML pages to the paths returned by UrlList.getReplaceFilePath. replaceDownload drives the loop:
 * for each index it builds the target path from savePath and the list's filePath and file arrays,
 * checks that the path stays inside the save folder, and streams the response to disk. replace
 * runs only when the file name contains ".HTM" in any case. savePath is static, so every instance
 * shares it and the last constructor or setSavePath call wins.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class UrlReplaceDownload {
   static String savePath;

   public UrlReplaceDownload() {
      // The default folder is the working directory.
      savePath = "." + File.separatorChar;
   }
   public UrlReplaceDownload(String savePath) {
      UrlReplaceDownload.savePath = savePath;
   }
   private static void print(String str) {
      System.out.println(str);
   }
   /**
    * Both paths are made canonical, so ".." segments are collapsed before the prefix test. The
    * base gets a trailing separator so that a sibling such as "/data/out2" does not count as
    * inside "/data/out".
    */
   private static boolean isInsideSavePath(String filename) throws IOException {
      File base = new File(savePath.length() == 0 ? "." : savePath).getCanonicalFile();
      String basePath = base.getPath();
      if (!basePath.endsWith(File.separator)) {
         basePath += File.separator;
      }
      String targetPath = new File(filename).getCanonicalFile().getPath();
      return targetPath.startsWith(basePath);
   }
   /**
    * Scans buf for each case-insensitive "href=" and finds where its value ends. A quoted value
    * ends at the matching quote. An unquoted value ends at the nearer of the next space or '>'.
    * When no end is found, endIndex is -1 and the match is skipped with a message.
    */
   private String replace(String buf, UrlList urlList, int curr) {
      int hrefType = 0;
      int endIndex = 0;

      RE re = null;

      String href = "href=";
      int offset = href.length();
      // The bound leaves at least one character after "href=", so charAt(i + offset) stays in
      // range; buf.length() is re-read each pass, so scanning continues over the rewritten buffer.
      for (int i = 0; i < buf.length() - offset; i++) {
         if (href.compareToIgnoreCase(buf.substring(i, i + offset)) == 0) {
            int pos2 = 0;
            switch (buf.charAt(i + offset)) {
            case '\'':
              hrefType = 1;
              if ((pos2 = buf.indexOf('\'', i + offset + 1)) != -1) {
                 endIndex = pos2;
              } else {
                 endIndex = -1;
              }
              break;
            case '\"':
              hrefType = 2;
              if ((pos2 = buf.indexOf('\"', i + offset + 1)) != -1) {
                 endIndex = pos2;
              } else {
                 endIndex = -1;
              }
              break;
            default:
              // unquoted link: ends at a space or '>', and must not contain '<' or quotes
              hrefType = 0;
              // Here 0 marks that no terminator has been found yet.
              endIndex = 0;
              if ((pos2 = buf.indexOf(' ', i + offset)) != -1) {
                 endIndex = pos2;
              }
              if ((pos2 = buf.indexOf('>', i + offset)) != -1) {
                 endIndex = (endIndex == 0) ? pos2 : Math.min(endIndex, pos2);
              }
              pos2 = -1;
              // An unquoted value is rejected, leaving pos2 at -1, if a '<' or quote comes before
              // its end; in "href=a'b>" the quote at 6 precedes '>' at 8, so it is skipped.
              if (endIndex != 0) {
                 int pos3;
                 if ((pos3 = buf.indexOf('<', i + offset)) == -1 || pos3 >= endIndex) {
                    if ((pos3 = buf.indexOf('\'', i + offset)) == -1 || pos3 >= endIndex) {
                       if ((pos3 = buf.indexOf('\"', i + offset)) == -1 || pos3 >= endIndex) {
                          pos2 = endIndex;
                       }
                    }
                 }
              }
              endIndex = pos2;
            }
            if (endIndex == -1) {
              ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
              System.err.println(bundle.getString("endQuoteNotFound"));
              continue;
            }
            // Quoted values skip their opening quote, and the link stops just before the closing
            // quote or terminator.
            String link = buf.substring(i + offset + ((hrefType != 0) ? 1 : 0), endIndex);
            // Links shorter than five characters are left unchanged. Before lookup, the ISO-8859-1
            // text is turned back into its raw bytes and decoded with the platform default
            // charset.
            if (link.length() >= 5) {
               String replaceFileName = UrlList.getReplaceFilePath(curr, new String(link.getBytes(StandardCharsets.ISO_8859_1)));
               if (replaceFileName != "") {
                  // The replacement is always double-quoted. Its name is encoded with the default
                  // charset and viewed as ISO-8859-1, so the ISO-8859-1 write in replaceDownload
                  // emits those same bytes.
                  String replaceStr = "\"" + new String(replaceFileName.getBytes(), StandardCharsets.ISO_8859_1) + "\"";
                  // the link is matched as it is written, its '*' too
                  try {
                     if (hrefType == 1) {
                        re = new RE(RE.simplePatternToFullRegularExpression("'" + link + "'").replace(".*", "\\*"), RE.MATCH_CASEINDEPENDENT);
                     } else {
                        re = new RE(RE.simplePatternToFullRegularExpression("\"" + link + "\"").replace(".*", "\\*"), RE.MATCH_CASEINDEPENDENT);
                     }
                  } catch (RESyntaxException e) {
                     e.printStackTrace();
                  }
                  // Unquoted values are spliced in at this position. Quoted ones go through
                  // re.subst, which rewrites every occurrence of the quoted link in buf, not only
                  // this one.
                  if (hrefType == 0) {
                     buf = buf.substring(0, i + offset) + replaceStr + buf.substring(endIndex);
                  } else {
                     buf = re.subst(buf, replaceStr);
                  }
               }
            }
         }
      }
      return buf;
   }
   /**
    * Returns how many entries were saved. A failing entry is reported and the loop moves on to the
    * next one.
    */
   public int replaceDownload(UrlList uList) throws IOException {
      BufferedOutputStream outStream  = null;
      BufferedInputStream inStream    = null;
      HttpURLConnection conn         = null;
      int res = 0;
      ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
      print(bundle.getString("urlCount") + uList.count);
      for(int i = 0; i < uList.count; i++) {
         try {
            String filename = savePath + uList.filePath[i] + uList.file[i];
            // The check runs before mkdirs, so no folder is created for a rejected path.
            if (!isInsideSavePath(filename)) {
               throw new IOException("path outside save folder: " + filename);
            }
            new File(savePath + uList.filePath[i]).mkdirs();
            outStream = new BufferedOutputStream(new FileOutputStream(filename));

            URL crawlUrl = new URL(uList.url[i].url);
            print("URL = " + uList.url[i].url);
            print("    =>" + filename);
            conn = (HttpURLConnection) crawlUrl.openConnection();
            inStream = new BufferedInputStream(conn.getInputStream());
            int len = 0;
            byte inputLine[] = new byte[1024 * 32];
            // Non-HTML files are copied unchanged in 32 KB chunks.
            if (uList.file[i].toUpperCase().indexOf(".HTM") == -1) {
               while ((len = inStream.read(inputLine)) != -1) {
                  outStream.write(inputLine, 0, len);
               }
            } else {
               String buf = "";
               // ISO-8859-1 keeps each byte of the page as it is, whatever its encoding
               while ((len = inStream.read(inputLine)) != -1) {
                  buf += new String(inputLine, 0, len, StandardCharsets.ISO_8859_1);
               }
               buf = replace(buf, uList, i);
               outStream.write(buf.getBytes(StandardCharsets.ISO_8859_1));
            }
            outStream.flush();
            res++;
         } catch (Exception e) {
            // conn is set only after openConnection succeeds. A failure before that point (path
            // check, file open, malformed URL) prints a stack trace. After it, the status code and
            // message are reported, falling back to -1 and a bundle message when the server gives
            // none.
            if (conn != null) {
               int code = -1;
               String msg = bundle.getString("serverDidNotRespond");
               try {
                  code = conn.getResponseCode();
                  msg = conn.getResponseMessage();
               } catch (Exception ee) {
               }
               System.err.println(bundle.getString("httpError") + code + " " + msg);
            } else {
               e.printStackTrace();
            }
         } finally {
            try {
               if (outStream != null) outStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
            try {
               if (inStream != null)  inStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
            try {
               if (conn != null)      conn.disconnect();
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Resetting these fields keeps the next entry's catch and finally from acting on this
            // entry's closed objects.
            outStream = null;
            inStream  = null;
            conn      = null;
         }
      }
      return res;
   }

   /**
    * This changes the shared static folder for every instance.
    */
   public void setSavePath(String path) {
      savePath = path;
   }
}
