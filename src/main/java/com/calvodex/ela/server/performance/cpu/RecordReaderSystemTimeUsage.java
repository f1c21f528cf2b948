/*
 * Times how long record processing spends in each Module, using System.nanoTime. Each instance
 * keeps its own start times and current module, while totals and call counts live in static
 * AtomicLongArrays shared by all instances and indexed by enum ordinal, which is why the modules
 * name array follows the enum order. A caller starts with setStartTime, switches modules with
 * stopLastAndStart and ends with setStopTime; the static methods then report averages and shares.
 */
package com.calvodex.ela.server.performance.cpu;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class RecordReaderSystemTimeUsage {

    private static AtomicLongArray atomicTotalTime = null;
    private static AtomicLongArray atomicCount = null;

    private long[] startTime;
    private static String[] modules = {"PARSELOG", "TRYANDTRANSFORM", "THREAT", "INDEX", "FORWARD", "ARCHIVE", "NOTIFICATION"};
    public enum Module{
        PARSELOG,
        TRYANDTRANSFORM,
        THREAT,
        INDEX,
        FORWARD,
        ARCHIVE,
        NOTIFICATION
    };
    private int currentModule;

    public RecordReaderSystemTimeUsage() {
        int size = modules.length;
        startTime= new long[size];
        // Only the first instance creates the shared arrays; later ones reuse them, so totals
        // build up over the life of the process.
        if (atomicTotalTime == null) {
            atomicTotalTime = new AtomicLongArray(size);
            atomicCount = new AtomicLongArray(size);
        }
    }
    
    public static RecordReaderSystemTimeUsage getInstance(){
        return new RecordReaderSystemTimeUsage();
    }

    public void setStartTime(Module index){
        try{
            this.currentModule = index.ordinal();
            startTime[currentModule] = System.nanoTime();
        } catch (Exception e){
            
        }
    }

    public void stopLastAndStart(Module index) {
        // One timestamp both closes the current module and opens the next, so no time falls
        // between them.
        long time = System.nanoTime();
        try {
            atomicTotalTime.addAndGet(currentModule, time - startTime[currentModule]);
            atomicCount.incrementAndGet(currentModule);
            this.currentModule = index.ordinal();
            startTime[currentModule] = time;
        }catch (Exception e){
            
        }
    }
    
    public void setStopTime() {
        try {
            atomicTotalTime.addAndGet(currentModule, (System.nanoTime() - startTime[currentModule]));
            atomicCount.incrementAndGet(currentModule);
        }catch (Exception e){
            
        }
    }
    /**
     * @param index - index of the module
     * @return double value of time taken by the module in ms
     */
    public static double getAverageTime(Integer index) {
        if(atomicCount.get(index) != 0) {
            // The result is in ms: a total of 6_000_000 ns over 3 calls gives 6_000_000 /
            // 3_000_000 = 2.0.
            return ( (double) atomicTotalTime.get(index) / (atomicCount.get(index) * 1_000_000));
        } else {
            return 0;
        }
    }
    
    public static String printStats(){
        StringBuilder stringBuilder = new StringBuilder();
        try {
            double[] averages = IntStream.range(0, atomicTotalTime.length()).parallel().mapToDouble(RecordReaderSystemTimeUsage::getAverageTime).toArray();
            double totalAvg = DoubleStream.of(averages).sum();
            stringBuilder.append("Execution time stats :: ");
            DecimalFormat df = new DecimalFormat("#.##");
            // Shares are taken of the summed per-call averages, not of total time: averages 2.0
            // and 6.0 print 25% and 75%, each followed by that module's total in whole ms. With no
            // timings, only the heading is returned.
            if(totalAvg != 0) {
                for(int i = 0; i < atomicTotalTime.length(); i++){
                    stringBuilder.append(modules[i]).append(": ").append(df.format((averages[i] * 100) / totalAvg)).append("% | ").append(atomicTotalTime.get(i) / 1_000_000).append(", ");
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static double getModuleUsage (Module index) throws Exception{
        long totalTime = 0;
        for(int i = 0; i < atomicTotalTime.length(); i++) {
            totalTime += atomicTotalTime.get(i);
        }
        // This is the share of all accumulated time; if nothing has been recorded yet, 0.0 / 0
        // gives NaN.
        return ((atomicTotalTime.get(index.ordinal()) * 100.0) / totalTime);
    }
}
