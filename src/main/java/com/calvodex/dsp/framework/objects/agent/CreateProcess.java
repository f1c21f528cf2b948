/*
 * Runs a command through cmd /C on its own thread and collects its output. run builds the argument
 * list, writes an embedded password to standard input, then drains standard output and afterwards
 * standard error into two buffers, each line followed by a dot. Callers start the thread, wait for
 * finished or join, then read getOutputStream and getErrorStream.
 */
package com.calvodex.dsp.framework.objects.agent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class CreateProcess extends Thread
{
	private String[] cmdsArray;
   	/**
   	 * Two minutes, applied separately to each stream read, since each getStream call starts its
   	 * own clock.
   	 */
   	private long timeOut=120000L;
    private StringBuffer outputStrBuffer=new StringBuffer();
   	private StringBuffer errorStrBuffer=new StringBuffer();
  	/**
  	 * Set once run ends, whether the command succeeded, failed or timed out, because
  	 * createAndRunProcess catches its own exceptions.
  	 */
  	public boolean finished = false;

    public CreateProcess(String[] commands)
	{
		// Needs at least two commands; the thread name is the first two joined with no space.
		super(commands[0]+commands[1]);
		this.cmdsArray=commands;
	}

	public void run()
	{
		createAndRunProcess();
		finished = true;
	}

	private void createAndRunProcess()
	{
	  try
	  {
		Process proc=null;
		Map<String, String> env = new HashMap<String, String>();
		int counter=0;
		String password="";
		// Only the first command goes in literally; each later one at index n is stored in FAP_n
		// and passed as %FAP_n% for cmd to expand. E.g. {"net","use","x /user:a###p"} gives cmd /C
		// net %FAP_1% %FAP_2% with FAP_2 = "x /user:a" and password "p".
		String[] modArr= new String[cmdsArray.length+2];
		modArr[0]="cmd";
		modArr[1]="/C";
		modArr[2]=cmdsArray[0];
		for(String command:cmdsArray){
            // An argument holding both /user: and ### is cut at ###; the part before stays the
            // argument, the part after becomes the password.
            if(command.contains("/user:") && command.contains("###")) {
				String[] split = command.split("###");
                command = split[0];
                password = split[1];
            }
			if(counter!=0){
				String envName="FAP_"+counter;
				env.put(envName, command);
				modArr[counter+2]="%"+envName+"%";
			}
			counter++;
		 }
		 ProcessBuilder pb=new ProcessBuilder(modArr);
		 Map<String, String> pbEnv = pb.environment();
		 pbEnv.putAll(env);
		 proc = pb.start();

		// The password is passed through the process's standard input rather than the command line.
	 	if(!password.isEmpty()){
	   		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(),"windows-1252"));
	   		bw.write(password);
	   		bw.flush();
	   		bw.close();
	   	}

		getStream("OutputStream",proc);
		getStream("ErrorStream",proc);

      }catch(Exception e){
		  e.printStackTrace();
          setBuffer("ErrorStream", "The specified command could not be executed");
      }
	}

	private void getStream(String bufferName, Process proc)
	{
		BufferedReader tst = null;
		String bufferValue=null;
		long initialTime = System.currentTimeMillis();
		try
		{
			InputStream inpStr=null;
			if(bufferName.equals("OutputStream")){
				inpStr=proc.getInputStream();
			}else{
				inpStr=proc.getErrorStream();
			}
			tst = new BufferedReader(new InputStreamReader(inpStr));

			// Ends when the process has exited with no data ready, or on timeout; exitValue throws
			// IllegalThreadStateException while the process runs, leading to a 100 ms sleep and a
			// recheck.
			while(true){
				if(tst.ready()){
					bufferValue=tst.readLine();
					setBuffer(bufferName,bufferValue);
					if(stopProcess(proc,initialTime)){
						break;
					}
				}else{
					try{
						proc.exitValue();
						break;
					}catch(IllegalThreadStateException itse){
						try{
							Thread.sleep(100);
							if(stopProcess(proc,initialTime)){
								break;
							}
						}catch(InterruptedException ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			setBuffer(bufferName, "Error running command: "+e);
		}finally{
			try{
                if(tst!=null) {
                    tst.close();
                }
			}catch(IOException iee){
				iee.printStackTrace();
			}
		}

	}

    /**
     * Appends the value and, unless told not to, a dot, so lines "a" and "b" become "a.b.".
     */
    private void setBuffer(String bufferName,String bufferValue,Boolean canAppendDotAtEnd)
    {
        if(bufferName.equals("OutputStream")) {
            outputStrBuffer = outputStrBuffer.append(bufferValue);

            if (canAppendDotAtEnd) {
                outputStrBuffer = outputStrBuffer.append(".");
            }
        } else {
            errorStrBuffer=errorStrBuffer.append(bufferValue);

            if(canAppendDotAtEnd) {
                errorStrBuffer = errorStrBuffer.append(".");
            }
        }
    }

    private void setBuffer(String bufferName,String bufferValue) {
        setBuffer(bufferName,bufferValue,true);
    }

	private String getBuffer(String bufferName)
	{
          String buffer;
          if(bufferName.equals("OutputStream")) {
              buffer = outputStrBuffer.toString();
          } else {
              buffer = errorStrBuffer.toString();
          }
          return buffer;
	}

	public String getOutputStream()
	{
		return getBuffer("OutputStream");
	}

	public String getErrorStream()
	{
		return getBuffer("ErrorStream");
	}

	private boolean stopProcess(Process proc, long initialTime) {
	  // On timeout, appends the message key without a dot, kills the process and stops the reader
	  // loop.
	  if(System.currentTimeMillis()-initialTime > timeOut){
          setBuffer("ErrorStream", "fap.configuration.gina.install_fail_time_exceeds",false);
          proc.destroy();
          return true;
      }
      return false;
    }

}
