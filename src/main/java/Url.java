/*
 * Splits an absolute URL into its scheme-and-host prefix, its folder segments, a filename and a
 * query part, and also keeps a decoded copy; print dumps these fields.
 */
import java.net.URLDecoder;
import java.util.ResourceBundle;

public class Url {
   public String url       = "";
   public String decodedUrl;
   /**
    * dir[0] holds the scheme-and-host prefix, then one folder per slash, and level counts the
    * filled slots.
    */
   public String dir[]     = new String[50];
   public int level        = 0;
   public String filename  = "";
   public String parameter = "";
   public void print() {
      System.out.println("url       = [" + url        + "]");
      System.out.println("decodedUrl= [" + decodedUrl + "]");
      System.out.println("level     = [" + level      + "]");
      for(int i = 0; i < level; i++) {
        System.out.println("dir[" + i + "]    = [" + dir[i] + "]");
      }
      System.out.println("filename  = [" + filename   + "]");
      System.out.println("parameter = [" + parameter  + "]");
   }
   private static void print(String str) {
      System.out.println(str);
   }
   /**
    * level is never reset, so a second setUrl call on the same instance appends to dir instead of
    * replacing it.
    */
   public void setUrl(String url) {
      this.url = url;
      try {
        decodedUrl = URLDecoder.decode(url);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // the third slash ends the scheme and host part
      int slashIdx = 0;
      for(int i = 0; i < 3; i++) {
         if ((slashIdx = url.indexOf('/', slashIdx + 1)) == -1) {
            ResourceBundle bundle = ResourceBundle.getBundle("PageGenerator");
            System.err.println(bundle.getString("unexpectedError"));
            return;
         }
      }
      dir[level++] = url.substring(0, slashIdx);
      int startIdx = slashIdx + 1;
      // A URL that ends in a slash leaves the loop with filename still empty.
      while (startIdx < url.length()) {
         int idx;
         if ((idx = url.indexOf('/', startIdx)) != -1) {
            dir[level++] = url.substring(startIdx, idx);
            startIdx = idx + 1;
         } else {
            int paramIdx;
            if ((paramIdx = url.indexOf('?', startIdx)) == -1) {
               filename = url.substring(startIdx);
            } else {
               filename = url.substring(startIdx, paramIdx);
               parameter = url.substring(paramIdx);
            }
            break;
         }
      }
   }
}
