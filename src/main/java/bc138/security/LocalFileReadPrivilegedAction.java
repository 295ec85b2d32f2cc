/*
 * Reads a whole local file into a byte array as a PrivilegedAction, so callers can run it through
 * AccessController.doPrivileged. The file name is fixed by the constructor, and run() hands back
 * the bytes as an Object.
 */
package bc138.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

public class LocalFileReadPrivilegedAction implements PrivilegedAction
{    
    private String  localFileName = null;   
    public LocalFileReadPrivilegedAction(String fileName)
    {
        localFileName = fileName;
    }   
    public Object run()
    {				
        Object ret = null;       
        File file = new File(localFileName);
        if (!file.exists())
        {
            System.out.println("檔案 : " + localFileName + " 不存在, 無法讀取");		            
        }
        else
        {
            // The array is sized from file.length() taken before the stream opens; an empty file
            // yields a zero-length array.
            int fileLen = (int) file.length();
            
            try
            {
                // Returns null when the file is missing or cannot be opened or read.
                ret = new byte[fileLen];                
                InputStream is = new FileInputStream(file);               
                is.read((byte[])ret);                
                is.close();
            }
            catch (Exception e)
            {    
                e.printStackTrace();
                System.out.println("localFileName :" + localFileName + " error read!");
                // Clearing ret drops any partly filled buffer, so a read error looks the same to
                // callers as a missing file.
                ret = null;
            }                    
        }
        return ret;
    }       
}
