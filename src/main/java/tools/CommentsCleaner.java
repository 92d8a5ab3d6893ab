/*
 * An Ant task that strips comments from every file, found under the directory or file set in dir,
 * whose name ends in "java", and overwrites it in place. execute resets counts and calls deepDir,
 * which recurses through subdirectories and passes each matching file to clearComment.
 * clearComment reads the file line by line as UTF-8 and swaps string and char literals for random
 * placeholders so that comment markers inside them survive. It then removes comments, restores the
 * literals and writes the result back. counts is shared across the run and is logged as the total
 * at the end.
 */
package tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Task;

public class CommentsCleaner extends Task{
      private String dir;
      private int counts;   //已清理的文件总数

      /**
       * Prints a sample line before and after removing any // that is not preceded by a quote or
       * colon; execute never calls it.
       */
      public static void main(String[] args) throws IOException{
    		  String sample = "if (entityIds == null || entityIds.isEmpty()) {//删除的记录id不得为空";
    		  System.out.println(sample);
    		  System.out.println(sample.replaceAll("(?<!(\"|:))//.*", ""));
    	  
      }
      
      public void execute(){
    	  // Resetting here makes the logged total cover only this run of the task.
    	  counts=0;
    	  try{
      			log("begin clearing");
      			deepDir(dir);
      		    log("Total processed files:"+counts+" items");
    	  }
    	  catch(IOException e){
    		  // An IOException from deepDir ends the traversal, so the total is not logged.
    		  e.printStackTrace();
    	  }
      }
      /**递归遍历包含子路径的所有java资源
       * @param dir The assigned path
       * @throws IOException 
       */
      public void deepDir(String dir) throws IOException{
      String regSrc = ".*java$";
      Pattern pat = Pattern.compile(regSrc);
      File f = new File(dir);
	  if (f.isDirectory()) {
	   String[] flist = f.list();
	   if (flist == null) return; // 无法读取的目录直接跳过
	   for (int i = 0; i < flist.length; i++) {
		File file = new File(f, flist[i]);
		if (file.isDirectory()){
			deepDir(file.getPath());
		}
		else if (file.isFile()){
			  Matcher srcMatcher = pat.matcher(file.getName());
		      // find on ".*java$" accepts any name ending in "java", such as "A.java" but also
		      // "myjava".
		      if (srcMatcher.find()) clearComment(file.getPath());
		}
	   }
      } 
	  else if (f.isFile()) {
		  Matcher srcMatcher = pat.matcher(f.getName());
	      if (srcMatcher.find()) clearComment(f.getPath());
	  }
      }
      
      /**删除指定java文件中包括单行注释与多行注释的所有注释
       * @param sourceName The assigned path and file name
       * @throws FileNotFoundException 
       * @throws UnsupportedEncodingException 
       */
      public void clearComment(String sourceName) throws FileNotFoundException, UnsupportedEncodingException{
           BufferedReader srcBr=null;
           String srcLine=null;
           try{
          	   InputStream in = new FileInputStream(sourceName);
          	   srcBr=new BufferedReader(new InputStreamReader(in,"UTF-8"));
          	   Map<String, String> map = new HashMap<String, String>();
          	   Pattern pattern = null;
    		   StringBuffer cleaned = new StringBuffer();
    		   boolean inBlock = false;   //上一行是否停在未闭合的多行注释内
               // 字符字面量或可含转义的字符串字面量；占有量词*+避免长字符串导致栈溢出
               pattern = Pattern.compile("'(\\\\.|[^'\\\\])'|\"(\\\\.|[^\"\\\\])*+\"");
               while ((srcLine = srcBr.readLine()) != null) {
            	   // 先将""内的字符串替换为占位符，避免其中的//或/*被当作注释删除，最后再还原
        		        Matcher matcher = pattern.matcher(srcLine);
        		        StringBuffer sb = new StringBuffer();
        		        while(matcher.find()){
        		            // The map lives for the whole file, so placeholders from every line
        		            // are restored in the final pass; for example "a//b" becomes a UUID
        		            // key and its // is not taken as a comment.
        		            String id=UUID.randomUUID().toString().toUpperCase();
							map.put(id, matcher.group());
							// A UUID holds only hex digits and hyphens, so appendReplacement finds
							// no $ or backslash to interpret.
							matcher.appendReplacement(sb, id);
        		        }
        		        matcher.appendTail(sb);
        		        srcLine = sb.toString();
        		        // 多行注释内到*/为止的部分原样保留，以免其中的//连同*/一起被删掉
        		        String head = "";
        		        if (inBlock) head = srcLine.contains("*/") ? srcLine.substring(0, srcLine.indexOf("*/") + 2) : srcLine;
        		        srcLine = head + srcLine.substring(head.length()).replaceAll("/\\*.*?\\*/|//.*", ""); 
        		        inBlock = (inBlock && !head.endsWith("*/")) || srcLine.indexOf("/*", head.length()) >= 0;
        		        //若是单行注释，一定要放在多行注释之前处理，否则若是//adfasf"asdfasdf/*"则"/*之后默认为注释，但实际非如此
        		         
        		        if(srcLine.isEmpty()) continue;               		             		      
            	   cleaned.append(srcLine).append("\n");
               }
              String str = cleaned.toString();
              // (?s) lets the pattern span newlines, so block comments kept across lines are
              // removed here.
              str=str.replaceAll("(?s)/\\*.*?\\*/", "");
             for (Map.Entry<String, String> entry : map.entrySet()) {
				str = str.replace(entry.getKey(), entry.getValue());
              }
              try {
            	File f = new File(sourceName);
            	if (f.getParentFile() != null && !f.getParentFile().exists()) {
					f.getParentFile().mkdirs();

				}
            	FileOutputStream fos = new FileOutputStream(sourceName);
            	try {
				fos.write(str.getBytes("UTF-8"));
				fos.flush();
            	} finally {
				fos.close();
            	}
				// counts rises only after the write completes, yet the log line below runs even if
				// the write failed.
				counts++;
			  } 
              catch (IOException e) {
				e.printStackTrace();
			  }
      		  log("cleaning annotations in file:"+sourceName);
           }
           catch(FileNotFoundException e){
          	   e.printStackTrace();
           }
           catch(IOException e){
          	   e.printStackTrace();
           }
           finally{
          	   if (srcBr!=null) 
       				try {
       					srcBr.close();
       				} catch (IOException e) {
       				}
           }       	      
      }
      
      public String getDir(){
    	  return dir;
      }
      
      public void setDir(String dir){
    	  this.dir=dir;
      }
}
