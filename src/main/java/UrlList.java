import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * The state is static, so every instance shares one list. init resets it to room for 5000 rows.
 */
public class UrlList {
   static int count;
   static Url url[];
   static String file[];
   static String filePath[];

   private static String cutUrlParameter(String url) {
      int st;
      if ((st = url.indexOf('?')) == -1) {
         return url;
      } else {
         return url.substring(0, st);
      }
   }
   /**
    * Links are compared in decoded form, and the first matching row wins. -1 means the link is not
    * in the list.
    */
   private static int findReplaceFile(String link) {
      String decodedLink = "";
      try {
         decodedLink = URLDecoder.decode(link);
      } catch (Exception e) {
         e.printStackTrace();
      }
      for (int i = 0; i < count; i++) {
        if (decodedLink.compareTo(url[i].decodedUrl) == 0) {
           return i;
        }
      }
      return -1;
   }
   private static String getDeltaPath(int curr, int dst) {
      int i;
      String deltaPath = "";
      for (i = 0; i < url[curr].level && i < url[dst].level; i++) {
         if (url[curr].dir[i].compareTo(url[dst].dir[i]) != 0) {
            break;
         }
      }
      for (int j = i; j < url[curr].level; j++) {
         deltaPath += "../";
      }
      for (int j = i; j < url[dst].level; j++) {
         deltaPath += url[dst].dir[j] + "/";
      }
      return deltaPath;
   }
   /**
    * Resolves a link found in row curr's page into an absolute URL. It reads the first four (and
    * three) characters, so callers pass links of at least that length.
    */
   static String getFullUrlFromLink(int curr, String link) {
      Url currUrl = url[curr];
      String fullUrl = "";
      int pos = 0;
      String httpStr = "http";
      String prntStr = "../";
      if (httpStr.compareToIgnoreCase(link.substring(0, httpStr.length())) == 0) { // complete url
         fullUrl = link;
      } else if (link.charAt(0) == '/') { // full path url
         fullUrl = currUrl.dir[0] + link;
      } else if (prntStr.compareTo(link.substring(0, prntStr.length())) == 0) {
         // starts with ../
         int st  = prntStr.length();
         pos = st;
         int cnt = 1;
         // cnt counts the leading "../" and pos ends just after them. For "../../x", cnt is 2 and
         // pos is 6.
         while (link.startsWith(prntStr, pos)) {
            cnt++;
            pos += st;
         }
         if (currUrl.level <= cnt) {
            ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
            System.err.println(bundle.getString("error") + bundle.getString("wrongParentPath"));
            return "";
         } else {
            String parentUrl = "";
            for (int k = 0; k < currUrl.level - cnt; k++)
               parentUrl += currUrl.dir[k] + "/";
            fullUrl = parentUrl + link.substring(pos);
         }
      } else {
         if (link.charAt(0) == '.'
            && link.charAt(1) == '/') {
            // link starts with ./
            String parentUrl = "";
            for (int k = 0; k < currUrl.level; k++)
               parentUrl += currUrl.dir[k] + "/";
            fullUrl = parentUrl + link.substring(2);
         } else {
            // relative link
            String parentUrl = "";
            for (int k = 0; k < currUrl.level; k++)
               parentUrl += currUrl.dir[k] + "/";
            fullUrl = parentUrl + link;
         }
      }
      return fullUrl;
   }
   /**
    * An empty result tells the caller to leave the link as written.
    */
   public static String getReplaceFilePath(int curr, String link) {
      String fullUrl = getFullUrlFromLink(curr, link);
      if (fullUrl == "") {
         ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
         System.err.println(bundle.getString("unexpectedError"));
         return "";
      }
      int dst = findReplaceFile(fullUrl);
      if (dst == -1) {
         return "";
      }
      String deltaPath = getDeltaPath(curr, dst);
      return deltaPath + file[dst];
   }
   public void init() {
      count = 0;
      url = new Url[5000];
      file = new String[5000];
      filePath = new String[5000];
   }
   public static void print() {
      ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
      print(bundle.getString("urlCount") + count);
      for (int i = 0; i < count; i++) {
         System.out.println("[" + i + "]");
         url[i].print();
         System.out.println("file      = [" + file[i]     + "]");
         System.out.println("filePath  = [" + filePath[i] + "]");
      }
   }
   private static void print(String str) {
      System.out.println(str);
   }
   public void readFile(String address) throws IOException {
      readFile(address, 0);
   }
   public void readFile(String address, int skipFolder) throws IOException {
      init();

      String httpStr = "http://";
      String fileStr = "file://";

      FilterInputStream in  = null;
      HttpURLConnection conn = null;
      String buf = "";
      try {
         if (address.regionMatches(true, 0, httpStr, 0, httpStr.length())) {
            URL crawlUrl = new URL(address);
            conn = (HttpURLConnection) crawlUrl.openConnection();
            in = new BufferedInputStream(conn.getInputStream());
         } else if (address.regionMatches(true, 0, fileStr, 0, fileStr.length())) {
            String filename = address.substring(fileStr.length()).replace('/', File.separatorChar);
            in = new BufferedInputStream(new FileInputStream(filename));
         } else {
            in = new BufferedInputStream(new FileInputStream(address));
         }
         int len = 0;
         byte inputLine[] = new byte[1024 * 32];
         ByteArrayOutputStream sb = new ByteArrayOutputStream();
         while ((len = in.read(inputLine)) != -1) {
            sb.write(inputLine, 0, len);
         }
         buf = sb.toString();
      } catch(IOException e) {
         ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
         System.err.println(bundle.getString("error") + e.getMessage());
         if (conn != null) {
            System.err.println(bundle.getString("httpError") + conn.getResponseCode() + " " + conn.getResponseMessage());
         }
         e.printStackTrace();
         // A list that cannot be read, or is empty, ends the program with status -1.
         System.exit(-1);
      }
      if (buf.length() == 0) {
         System.exit(-1);
      }


      RE   separator     = null;
      RE   delimiter     = null;
      RE   re_precode    = null;
      RE   re_rowStart   = null;
      RE   re_tableStart = null;
      RE   re_nextCell   = null;

      String sSep    = "<SEPARATER>";
      String sDelim  = "<DELIMITER>";
      String sDB     = "<DATABEGIN>";
      String sDE     = "<DATAEND>";
      String sReset  = "<DATARESET>";

      try {
         separator = new RE(sSep, RE.MATCH_CASEINDEPENDENT);
         delimiter = new RE(sDelim, RE.MATCH_CASEINDEPENDENT);
         re_precode = new RE("&amp;", RE.MATCH_CASEINDEPENDENT);
         RE re_tmp = new RE("(" + sDelim + ")*" + sSep, RE.MATCH_CASEINDEPENDENT);
         // The list may come from an HTML page, so escaped ampersands in URLs are restored first.
         buf = re_precode.subst(buf, "&");
         if (address.endsWith(".txt")) {
            RE re_br = new RE("(\\r|\\n)+", RE.MATCH_CASEINDEPENDENT);
            RE re_sp = new RE("(\\s)+", RE.MATCH_CASEINDEPENDENT);
            // Text lists: each line becomes a separator-bounded record and whitespace runs split
            // the columns. Delimiters left just before a line end are dropped, so trailing spaces
            // add no empty column.
            buf = re_br.subst(buf, sSep);
            buf = re_sp.subst(buf, sDelim);
            buf = re_tmp.subst(buf, sSep);
            buf = sSep + buf + sSep;
         } else {
            re_tableStart = new RE("<[Tt][Aa][Bb][Ll][Ee](\\s+[^>]*)*?>(\\s+[^<]*)", RE.MATCH_CASEINDEPENDENT);
            re_rowStart   = new RE("<[Tt][Rr](\\s+[^>]*)*?>\\s*<[Tt][Dd](\\s+[^>]*)*?>", RE.MATCH_CASEINDEPENDENT);
            re_nextCell   = new RE("</[Tt][Dd](\\s+[^>]*)*?>\\s*<[Tt][Dd](\\s+[^>]*)*?>", RE.MATCH_CASEINDEPENDENT);
            re_tmp     = new RE("</[Tt][Dd](\\s+[^>]*)*?>\\s*</[Tt][Rr](\\s+[^>]*)*?>", RE.MATCH_CASEINDEPENDENT);
            RE re_end_begin = new RE(sDE + "\\s*" + sDB, RE.MATCH_CASEINDEPENDENT);
            RE re_begin = new RE(sDB, RE.MATCH_CASEINDEPENDENT);
            RE re_end   = new RE(sDE, RE.MATCH_CASEINDEPENDENT);
            // HTML lists: each table starts a reset record, each row becomes a record and each
            // cell boundary a delimiter. Row-close and row-open markers collapse into single
            // separators.
            buf = re_tableStart.subst(buf, sSep + sReset);
            buf = re_rowStart.subst(buf, sDB);
            buf = re_nextCell.subst(buf, sDelim);
            buf = re_tmp.subst(buf, sDE);
            buf = re_end_begin.subst(buf, sSep);
            buf = re_begin.subst(buf, sSep);
            buf = re_end.subst(buf, sSep);
            buf = separator.subst(buf, sSep);
         }
      } catch (RESyntaxException e) {
         e.printStackTrace();
      }

      // Text before the first separator lands in bufArray[0], which the loop skips.
      String bufArray[] = separator.split(buf);

      boolean firstLine = true;
      String attr[] = new String[20];
      int attrCnt = 0;
      for (int i = 1; i < bufArray.length; i++) {
         // After a reset, the next multi-column record is checked again as a possible header.
         // Records with no delimiter (a single column) are ignored.
         if (bufArray[i].compareTo(sReset) == 0)
            firstLine = true;
         else if (bufArray[i].indexOf(sDelim) != -1) {
            String lineArray[] = delimiter.split(bufArray[i]);
            if (firstLine) {
               firstLine = false;
               // a header line holds the parameter names between url and file columns
               if (lineArray.length > 2) {
                  attrCnt = lineArray.length - 2;
                  for (int j = 0; j < attrCnt; j++) {
                     attr[j] = lineArray[j + 1].trim();
                  }
                  continue;
               }
            }
            String urls   = lineArray[0].trim();
            String param  = "";
            for (int j = 0; j < attrCnt; j++) {
               if (j != 0) param += '&';
               param += attr[j] + '=' + URLEncoder.encode(lineArray[j + 1].trim());
            }
            String fName  = lineArray[lineArray.length - 1].trim();
            if (urls.length() != 0 && fName.length() != 0) {
               if (param.length() != 0) {
                  char lastChar  = urls.charAt(urls.length() - 1);
                  // A URL already ending in '?' or '&' takes the parameters directly. Otherwise
                  // they are joined with '?', or with '&' if a query exists.
                  if (lastChar == '&' || lastChar == '?') {
                     urls += param;
                  } else {
                     if (urls.indexOf("?") == -1) {
                        urls += "?" + param;
                     } else {
                        urls += "&" + param;
                     }
                  }
               }
               url[count] = new Url();
               url[count].setUrl(urls);
               // File names may use either separator. A folder part in the name is added below the
               // URL folder.
               fName = fName.replace(File.separatorChar, '/');
               int idx;
               String dir = "";
               if ((idx = fName.lastIndexOf("/")) == -1) {
                  file[count] = fName;
               } else {
                  dir = fName.substring(0, idx);
                  file[count] = fName.substring(idx + 1);
               }
               int begin;
               int end;
               if ((begin = urls.indexOf('/', 8)) == -1
                  || (end = urls.lastIndexOf('/')) == -1) {
                  ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
                  System.err.println(bundle.getString("wrongUrlFormat") + urls);
               } else {
                  String path = urls.substring(begin + 1, end + 1);
                  if (dir.length() != 0) {
                     path += dir + "/";
                  }

                  int idx2 = 0;
                  // Drops skipFolder leading folders: "a/b/" with skipFolder 1 becomes "b/".
                  // Skipping more folders than exist leaves "".
                  for (int j = 0; j < skipFolder; j++) {
                     if ((idx2 = path.indexOf('/')) == -1) {
                        path = "";
                        break;
                     } else {
                        path = path.substring(idx2 + 1);
                     }
                  }
                  filePath[count] = path.replace('/', File.separatorChar);
                  count++;
               }
            }
         }
      }
   }
}
