/*
 * Runs an external command and hands its whole standard output, then its whole standard error, to
 * an optional callback as newline-joined text. Any exception is printed and also passed to the
 * callback.
 */
package cn.elreza.ko.gp.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Shell {

	
	public static String CHARSET = "UTF-8";
	public static String CRLF = "\n";
	
	
	public static void runOnSeparateProgress(String cmd,ShellOut out){
		
		Runtime run = Runtime.getRuntime();
        Process process = null;
        try {
            process = run.exec(cmd);
            
        	BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(),CHARSET));
            StringBuilder sb = new StringBuilder();
	        // Each line is followed by CRLF, which holds a lone newline, so the text ends with a
	        // newline whenever any line was read.
	        for (String s = ""; (s = in.readLine()) != null;) {
	        	sb.append(s);
	        	sb.append(CRLF);
	        }
	        in.close();
	        if (out != null)
	        	out.resultOut(sb.toString());
	        
	        
	        StringBuilder sberr = new StringBuilder();
        	BufferedReader inErr = new BufferedReader(new InputStreamReader(process.getErrorStream(),CHARSET));
	        for (String s = ""; (s = inErr.readLine()) != null;) {
	        	sberr.append(s);
	        	sberr.append(CRLF);
	        }
	        inErr.close();
	        if (out != null)
	        	out.errOut(sberr.toString());
	        	
	        // The wait comes only after both streams are read to their end, and the exit code is
	        // neither checked nor passed on.
	        process.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
			if (out != null)
				out.onException(e);
		}
	}

	public static interface ShellOut {
		void onException(Exception e);
		void resultOut(String result);
		void errOut(String err);
	}
	
}
