package ellatix.ultragrid.monitoring;

import ellatix.core.Core;

import java.util.LinkedList;
import java.util.List;

/**
 * This is the parent class for processing log lines coming from either sender
 * or receiver applications. It does not depend on the type of events it
 * generates.
 * 
 */
abstract class LineProcessor <T extends StatsLine> {
    
    final Core core;
    LinkedList<ListenerModule<T>> modules;

    abstract T parseLine(String line);

    /**
     * Build one or more modules to process this type of lines. Must not return
     * null!
     * 
     * @return a list of new listener modules
     */
    abstract List<ListenerModule<T>> newModules();
    
    /**
     * Application restart. Must re-create new instances of modules and call
     * {@code newModules()}
     */
    abstract void restart();

    LineProcessor(Core core) {
        this.core = core;
    }
    
    /**
     * A StreamChangedException from any module stops the loop. Reports already collected for this
     * line are then dropped.
     */
    public List<TrafficReport<T>> receiveLine(String line) throws StreamChangedException {
        T parsedLine = parseLine(line);
        //Send parse line to each module
        LinkedList<TrafficReport<T>> ret = new LinkedList<>();
        if (modules == null) modules = new LinkedList<>(newModules());
        // Modules are visited in list order, so the reports come back in the same order.
        for (ListenerModule<T> module : modules) {
            TrafficReport<T> report = module.parseNext(parsedLine);
            // A module returns null when it found nothing to report, and those results are left
            // out. The returned list is empty, never null, when no module reports.
            if (report != null) {
                ret.add(report);
            }
        }
        return ret;
    }

    
}
