/*
 * Opens a Theo1 knowledge base from the command line and runs one of several demonstration
 * routines against it. main builds an instance and calls run, which parses options with GNU
 * getopt, gathers up to four positional arguments, calls init to open the KB into the shared kb
 * field, and then dispatches on the command word. The demo routines create slots, entities and
 * beliefs, including beliefs about beliefs, and print or log what the KB reports back. init must
 * run before every other method, since all of them go through kb. Each routine wraps any failure
 * in a RuntimeException that names the routine, and main logs that as fatal and exits with status
 * 2.
 */
package edu.cmu.ml.rtw.kb;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.Collection;

import org.apache.log4j.Logger;

/** Try out and explore the basic functionality of Theo
 * 
 * 
 *
 */
public class TheoTest {

    /**
     * Log4j is how we write messages that are captured by a log file.
     * 
     * This is a "static" variable, meaning there is only one of them for
     * the whole class.
     */
    private static final Logger log = Logger.getLogger(TheoTest.class);

    /** Our handle to the Theo knowledge base.
     */
    protected Theo1 kb = null;

    /** All the initialization we do for each run of the program.
     */
    protected void init(String kbFormat, String kbLocation, boolean writeMode) {
        // Only the first call opens the KB; later calls keep the existing handle, whatever
        // arguments they pass.
        if (kb == null) {
            // The second argument is the negation of writeMode, so without --write it is true; the
            // usage text describes --write as opening the KB writable.
            kb = TheoFactory.openTheo1(kbLocation, !writeMode, false, kbFormat);
        }
    }

    /** This code initializes a small "gojira" bit of knowledge base
     */
    protected void gojira1() {

        // Any failure while building the slots or entities is rethrown unchecked with the method
        // name, and main then reports it.
        try {

        // Make some slots
        kb.createSlot("livesin", null, "livedinby");
        // Each slot here is created with a null second argument and a paired name as the third
        // argument, for example causes with causedby.
        kb.createSlot("causes", null, "causedby");
        kb.createSlot("accordingto", null, "accordsthat");
        kb.createSlot("atdate", null, "dateof");
        kb.createSlot("attacks", null, "attackedby");
        kb.createSlot("raisesquestion", null, "questionraisedby");
        // onfire and easilysolved get no paired name; gojira2 later uses them as query slots on
        // japan and on that query.
        kb.createSlot("onfire", null, null);
        kb.createSlot("easilysolved", null, null);

        // Make some top-level entities under "everything"
        Entity everything = kb.get("everything");
        // All six entities become direct children of the everything entity fetched above; gojira2
        // looks them up by these exact names, so it depends on this method having run first.
        kb.createPrimitiveEntity("bob", everything);
        kb.createPrimitiveEntity("mary", everything);
        kb.createPrimitiveEntity("tokyo", everything);
        kb.createPrimitiveEntity("yesterday", everything);
        kb.createPrimitiveEntity("gojira", everything);
        kb.createPrimitiveEntity("japan", everything);
        
        } catch (Exception E) {
            // Keeps the original exception as the cause so the log shows where in the KB the
            // failure happened.
            throw new RuntimeException("gojira1()", E);
        }
    }

    /** This code puts more stuff in the gojira bit of knowledge base that
     * was created with gojira1()
     */
    protected void gojira2() {
        
        // Needs the entities and slots from gojira1 to exist already in the KB, either from the
        // same run ("gojira") or from an earlier writable run.
        try {
            Entity bob = kb.getPrimitiveEntity("bob");
            // addValueAndGetBelief returns the Belief for (bob livesin tokyo) itself, which can
            // then carry its own slots.
            Belief blt = bob.addValueAndGetBelief("livesin", kb.getPrimitiveEntity("tokyo"));
            // Attaching accordingto to the belief rather than to bob gives a second level, and
            // atdate on the next line gives a third.
            Belief bltam = blt.addValueAndGetBelief("accordingto", kb.getPrimitiveEntity("mary"));
            Belief bltamay = bltam.addValueAndGetBelief("atdate", kb.getPrimitiveEntity("yesterday"));
            System.out.println("bltamay = " + bltamay.toString());    // a belief about a belief about a belief

            Entity gojira = kb.getPrimitiveEntity("gojira");
            Entity japan = kb.getPrimitiveEntity("japan");
            // The returned Belief is held as an Entity here, which lets it be used as a value in
            // the next line.
            Entity gaj = gojira.addValueAndGetBelief("attacks", japan);
            // Links one belief to another: (bob livesin tokyo) causes (gojira attacks japan).
            blt.addValue("causes", gaj);

            // getQuery gives the (japan onfire) query even though no value has been added to it;
            // it is held as an Entity so slots can be attached to it.
            Entity jo = japan.getQuery("onfire");
            // Adds easilysolved = true on the query itself, through the one-argument
            // addValueAndGetBelief, with no onfire value ever given.
            Entity joes = jo.getQuery("easilysolved").addValueAndGetBelief(Boolean.valueOf(true));
            System.out.println("result is " + joes);
            // The same raisesquestion value is added twice, once here and again on the next line,
            // so the printed result shows what the KB returns for a duplicate add.
            gaj.addValue("raisesquestion", jo);
            System.out.println("result is " + gaj.addValueAndGetBelief("raisesquestion", jo));
            System.out.println("japan slots:");
            for (Slot s : japan.getSlots()) {
                System.out.println("    " + s);
            }  // for

            // Fetched again as a Query so getBeliefs and the subslot loop below can be used.
            Query q = japan.getQuery("onfire");
            System.out.println("Beliefs about " + q + " :");
            for (Belief b : q.getBeliefs()) {
                System.out.println("    " + b);
            }  // for
            // These are slots on the query itself, such as easilysolved from above, and each one's
            // beliefs are listed under it.
            for (Slot s : q.getSlots()) {
                System.out.println("    subslot " + s);
                for (Belief b : q.getQuery(s).getBeliefs()) {
                    System.out.println("        " + b);
                }  // for
            }  // for
        
        } catch (Exception e) {
            throw new RuntimeException("gojira2()", e);
        }
    }

    /** Write a graph over the still existing objects in the kb
     * @param startPrimName if null do whole graph, else do graph surrounding the entity with this primary name;
     *      may also be a slot name
     * @param title is the title of the graph
     */
    protected void writedot(String startPrimName, String title) {
        
        // Every path writes to the fixed file test.dot in the working directory.
        try {
            if (startPrimName == null) {
                // A null start entity asks for the whole graph.
                kb.writeDot("test.dot", title, null);
            } else {
                Entity startEntity = null;
                // The name is tried as a slot first; if getSlot throws, it is looked up as a
                // primitive entity, and if that also throws the outer catch wraps it.
                try {
                    startEntity = kb.getSlot(startPrimName);
                } catch (Exception E) {
                    startEntity = kb.getPrimitiveEntity(startPrimName);
                }
                kb.writeDot("test.dot", title, startEntity);
            }
        } catch (Exception e) {
            throw new RuntimeException("writedot(" + startPrimName + ", " + title + ")", e);
        }
    }
    
    /** Dump an entity, used by the printEntity() methods; beware recursion
     * 
     * @param entity is the entity to dump
     * @param indentStr is the prefix for each printed line
     */
    protected void innerPrintEntity(Entity entity, String indentStr) {

        // Prints the entity, then each slot with its beliefs, then each slot by which other
        // entities refer to it, recursing into beliefs that are about those beliefs.
        System.out.println(indentStr + "entity: " + entity);
        
        for (Slot s : entity.getSlots()) {
            
            System.out.println(indentStr + "    slot " + s + ":");
            
            // getBeliefs(s) yields one Belief per value this entity holds in slot s.
            for (Belief b : entity.getBeliefs(s)) {
                
                System.out.println(indentStr + "        " + b);
               
                // Print any beliefs about b
                for (Slot subS : b.getSlots()) {
                    // The recursion prints sub-beliefs with a fixed four-space prefix rather than
                    // one built from indentStr, so deeper nesting is not shown by deeper
                    // indentation; it goes as deep as beliefs about beliefs go.
                    for (Belief subB : b.getBeliefs(subS)) {
                        innerPrintEntity(subB, "    ");
                    }
                }
            }
        }
        
        // Referring slots are those where this entity appears as a value, so the same belief can
        // appear both here and under the other entity's own slots.
        for (Slot s : entity.getReferringSlots()) {
            
            System.out.println(indentStr + "    referred to by slot " + s + ":");
            
            // Sub-beliefs of referring beliefs are also expanded, with the same recursion as
            // above.
            for (Belief b : entity.getReferringBeliefs(s)) {
                
                System.out.println(indentStr + "        " + b);
               
                // Print any beliefs about b
                for (Slot subS : b.getSlots()) {
                    for (Belief subB : b.getBeliefs(subS)) {
                        innerPrintEntity(subB, "    ");
                    }
                }
            }
        }
        
    }
   
    /** Dump an entity
     * @param entity is the entity
     */
    protected void printEntity(Entity entity) {
        // Top-level lines start with four spaces.
        innerPrintEntity(entity, "    ");
    }
    
    /** Dump a named entity
     * @param entityName is the entity
     */
    protected void printEntity(String entityName) {
 
        // Resolves the name slot-first and then as a primitive entity, the same way writedot does,
        // so a name that is both a slot and an entity prints as the slot.
        try {
            Entity entity = null;
            try {
                entity = kb.getSlot(entityName);
            } catch (Exception E) {
                entity = kb.getPrimitiveEntity(entityName);
            }
            printEntity(entity);
        } catch (Exception e) {
            throw new RuntimeException("printEntity(" + entityName + ")", e);
        }
        
    }

    /** Format the contents of a slot collection as a bracketed, comma-separated list
     * @param c is whatever collection of Slots you want to format
     * @return a string representation of the sequence of slot names
     */
    protected String dumpSlotCollection(Collection<Slot> c) {
        
        // For slots a and b this builds "[a, b]"; an empty collection gives "[]".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        
        sb.append("[");
        for (Slot s : c) {
            // The first flag suppresses the separator before the first element only.
            if (first) {first = false;} else {sb.append(", ");};
            sb.append(s.toString());
        }
        sb.append("]");
        
        return sb.toString();
    }

    /** Run tests which are a mix of stuff to test and
     * examples to keep people from getting confused.
     */
    protected void example2011() {

        // Expects the everything entity to exist, and builds a concept hierarchy, plain and
        // concept slots, value deletions, entity deletion and nested beliefs in sequence.
        try {

        Entity everything = kb.getPrimitiveEntity("everything");

        Entity concept_male = kb.createPrimitiveEntity("concept:male", everything);
        Entity concept_female = kb.createPrimitiveEntity("concept:female", everything);

        // Put a probability entry on the general slot general thing
        kb.createSlot("probability", kb.getSlot("slot"), "probabilityof");

        // concept:city is created under concept:place and then given concept:co2_source as a
        // second generalization, so the two dumps below show both parents.
        Entity cpl = kb.createPrimitiveEntity("concept:place", everything);
        Entity cco2 = kb.createPrimitiveEntity("concept:co2_source", everything);
        Entity ccity = kb.createPrimitiveEntity("concept:city", cpl);
        ccity.addValue(kb.getSlot("generalizations"), cco2);

        kb.createPrimitiveEntity("Detroit", ccity);
        kb.createPrimitiveEntity("Pittsburgh", ccity);

        log.info("concept:city generalizations = " + ccity.getQuery("generalizations").dump());
        log.info("concept:city specializations = " + ccity.getQuery("specializations").dump());
        log.info("concept:city isEntity = " + ccity.isEntity());
        boolean tBool = false;
        // tBool stays false if the lookup throws; only Pittsburgh was created, never the name
        // concept:city:pittsburgh, so this probes a name that does not exist.
        try {
            kb.getPrimitiveEntity("concept:city:pittsburgh");
            tBool = true;
        } catch (Exception E) {
        }
        log.info("concept:city:pittsburgh isEntity = " + tBool);
        log.info("Slots of concept:city = " + dumpSlotCollection(ccity.getSlots()));
        log.info("concept:city:pittsburgh has no slots because it is not an entity");

        // The plain wife slot gets the string "joan" on a separate entity named tom, not the joan
        // entity created below.
        Slot wife = kb.createSlot("wife", null, null);
        Entity tom = kb.createPrimitiveEntity("tom", concept_male);     
        tom.addValue(wife, "joan");
        
        Slot concept_relatedto = kb.createSlot("concept:relatedto", null, null);
        Slot concept_wife = kb.createSlot("concept:wife", concept_relatedto, "concept:wifeof");
        // The tom variable is rebound to concept:male:tom; the plain "tom" entity still exists
        // until the deletion further down.
        tom = kb.createPrimitiveEntity("concept:male:tom", concept_male);
        Entity joan = kb.createPrimitiveEntity("concept:female:joan", concept_female);
        tom.addValue(concept_wife, joan);

        log.info("Slots for concept:male:tom = " + dumpSlotCollection(tom.getSlots()));
        // concept:male:tom was never given a wife value, so this checks the plain slot, while the
        // next line checks concept:wife, which was set just above.
        log.info("(tom wife joan)? = " + tom.getQuery(wife).contains(joan));
        log.info("(tom concept:wife joan)? = " + tom.getQuery(concept_wife).contains(joan));
        
        Slot children = kb.createSlot("children", null, null);
        Slot narms = kb.createSlot("narms", null, null);
        Slot nlegs = kb.createSlot("nlegs", null, null);
        // Two values are added, then one is deleted by value, then all are deleted, and each dump
        // shows the remaining set.
        tom.addValue(children, "meghan");
        tom.addValue(children, "shannon");
        log.info("tom children = " + tom.getQuery(children).dump());
        tom.deleteValue(children, "shannon");
        log.info("after deleting shannon, tom children = " + tom.getQuery(children).dump());
        tom.deleteAllValues(children);
        log.info("after deleting all children, tom children = " + tom.getQuery(children).dump());

        // Integer and Double values are stored as numbers; the later delete matches the Double by
        // the equal value 2.001.
        tom.addValue(nlegs, Integer.valueOf(2));
        log.info("tom nlegs = " + tom.getQuery(nlegs).dump());
        tom.addValue(narms, Double.valueOf(2.001));
        log.info("tom narms = " + tom.getQuery(narms).dump());
        tom.deleteValue(narms, Double.valueOf(2.001));
        log.info("after delete, tom narms = " + tom.getQuery(narms).dump());
        
        // The lookup throws when the name is missing, so reaching the next log line shows the
        // entity exists.
        kb.getPrimitiveEntity("tom");
        log.info("The entity 'tom' exists before deletion (or there would have been an exception thrown)");
        // Deletes the plain "tom" entity; concept:male:tom is a different name and is not
        // affected.
        kb.deleteEntity(kb.getPrimitiveEntity("tom"));
        try {
            kb.getPrimitiveEntity("tom");
            log.info("The entity named 'tom' exists after deletion");    // shouldn't get here
        } catch (Exception E) {
            log.info("The entity named 'tom' does not exist after deletion");
        }
        
        // Recreate tom and joan
        tom = kb.createPrimitiveEntity("concept:male:tom", concept_male);
        joan = kb.createPrimitiveEntity("concept:female:joan", concept_female);
        
        // tomWifeJoan is the belief (tom concept:wife joan), used from here on as an entity that
        // carries availablemethods and probability.
        Slot availablemethods = kb.createSlot("availablemethods", null, null);
        Entity tomWifeJoan = tom.addValueAndGetBelief(concept_wife, joan);
        log.info("tomWifeJoan is " + tomWifeJoan);
        tomWifeJoan.addValue(availablemethods, "inherit");
        log.info("(tom wife availablemethods) = " + tomWifeJoan.getQuery(availablemethods).dump());
        // contains is given an RTWStringValue, while addValue above was passed a plain String.
        log.info("((tom wife availablemethods) = inherit) isBelief = " + tomWifeJoan.getQuery(availablemethods).contains(new RTWStringValue("inherit")));
        log.info("(tom wife = joan) is " + tomWifeJoan);
        // probabilityThereof is the belief ((tom concept:wife joan) probability 0.9999), a third
        // level that gets a why value below.
        Entity probabilityThereof = tomWifeJoan.addValueAndGetBelief("probability", Double.valueOf(.9999));
        log.info("(tom wife = joan) probability = " + tomWifeJoan.getQuery("probability").dump());
        log.info("(tom wife = joan) isEntity is a tautology, because the variable tomWifeJoan is non-null");
        log.info("(tom wife = joan) probability = " + tomWifeJoan.getQuery("probability"));
        log.info("(tom wife = joan) probability has this many values: " + tomWifeJoan.getQuery("probability").getNumValues());
        // getBelief finds a belief by slot and value, here the same 0.9999 that was just added.
        log.info("(tom wife = joan) probability = 0.9999 = " + tomWifeJoan.getBelief("probability", Double.valueOf(.9999)));
        
        kb.createSlot("why", null, null);
        probabilityThereof.addValue("why", "because");
        log.info("((tom wife = joan) probability = 0.9999) = " + tomWifeJoan.getQuery("probability").getBelief(Double.valueOf(.9999)));
        log.info("((tom wife = joan) probability = 0.9999) why = " + probabilityThereof.getQuery("why").dump());
        log.info("((tom wife = joan) probability = 0.9999) why = because = " + probabilityThereof.getQuery("why").getBelief("because"));

        log.info("The whole tom shebang:");
        printEntity(tom);

        // Delete it and recreate him cleanly
        kb.deleteEntity(tom);
        // Deletes concept:male:bob when it exists and ignores the exception when it does not, so
        // tom and bob are both created fresh below.
        try {
            Entity bob = kb.getPrimitiveEntity("concept:male:bob");
            kb.deleteEntity(bob);
        } catch (Exception E) {
        }
        tom = kb.createPrimitiveEntity("concept:male:tom", concept_male);
        Entity bob = kb.createPrimitiveEntity("concept:male:bob", concept_male);

        // The parentof slot is created under concept:relatedto with concept:sonof as its paired
        // name; both names are printed next, each resolved slot-first by printEntity(String).
        kb.createSlot("concept:parentof", concept_relatedto, "concept:sonof");
        printEntity("concept:parentof");
        printEntity("concept:sonof");
        
        // The value is added through the paired name sonof, and both entities are printed so tom's
        // slot and bob's referring slot can be compared.
        tom.addValue("concept:sonof", bob);
        log.info("With son/parent:");
        printEntity(tom);
        printEntity(bob);
        
        // Now delete that belief
        tom.deleteValue("concept:sonof", bob);
        log.info("Without son/parent:");
        printEntity(tom);
        printEntity(bob);

        } catch (Exception e) {
            throw new RuntimeException("example2011()", e);
        }
    }
  
    /** Run tests around representing a list */
    protected void listtest() {

        // Creates the same concept:male, concept:female, tom and joan names as example2011, then
        // stores a nested list as one slot value.
        try {

        Entity everything = kb.getPrimitiveEntity("everything");

        Entity concept_male = kb.createPrimitiveEntity("concept:male", everything);
        Entity concept_female = kb.createPrimitiveEntity("concept:female", everything);
        
        Entity tom = kb.createPrimitiveEntity("concept:male:tom", concept_male);
        Entity joan = kb.createPrimitiveEntity("concept:female:joan", concept_female);
        
        // favorite_list sits under the general slot "slot" and has no paired name.
        Slot favoriteList = kb.createSlot("favorite_list", kb.getSlot("slot"), null);
        // l ends up as [17, false, 3.14, [joan, "This is a String"], 17]; the repeated 17 is kept
        // because a list keeps order and duplicates.
        RTWListValue l = new RTWArrayListValue();
        RTWListValue subL = new RTWArrayListValue();
        l.add(new RTWIntegerValue(17));
        l.add(new RTWBooleanValue(false));
        l.add(new RTWDoubleValue(3.14));
        subL.add(joan);
        subL.add(new RTWStringValue("This is a String"));
        l.add(subL);
        l.add(new RTWIntegerValue(17));
        // The whole list is added as a single value, so the loop below finds one belief whose
        // value is the list.
        tom.addValue(favoriteList, l);
    
        printEntity(tom);
        
        for (Belief b : tom.getBeliefs(favoriteList)) {
            log.info("Tom's favorite list is " + b.getBeliefValue());
        }  // for

        } catch (Exception e) {
            throw new RuntimeException("listtest()", e);
        }
    }
     
    /** Give usage info to the poor user
     */
    public void Usage(String progname) {
        // Usage text goes to standard output; callers choose the exit status afterwards.
        System.out.print(
          "Commandline access to things to do with sentences                               \n"
        + "                                                                                \n"
        + "Usage:                                                                          \n"
        + " " + progname + " [--kbformat=<kbformat>] [--write] <kblocation> <cmd> <arg1> <arg2>      \n"
        + "                                                                                \n"
        + "where                                                                           \n"
        + " --kbformat     Sets the format for new KB files, overriding whatever default is\n"
        + "                  in the properties files.  One of:                             \n"
        + "                  tch      Traditional Tokyo Cabinet format.                    \n"
        + "                  n4j      Neo4J format                                         \n"
        + " --write        opens the KB in writable mode (some tests need this)            \n"
        + "                                                                                \n"
        + " <cmd>          Selects command to run.  One of:                                \n"
        + "                  gojira, gojira1, or gojira2 : run parts of the Gojira test    \n"
        + "                                                                                \n"
        + "                  writedot : write a dot file to theo.dot                       \n"
        + "                  writedot <title> : write a dot file with the given title      \n"
        + "                  writedot <title> <startEntityName>:                           \n"
        + "                         write a dot file with the given title based around the \n"
        + "                         named entity                                           \n"
        + "                  print <entityname> : print the given entity and its relationships \n"
        + "                  example2011 : run some tests, including node deletion         \n"
        + "                  listtest : build and print a graph including a nested list    \n"
        + "");
    }
                
    /** Parse the commandline and run the selected command
     * @param args
     */
    protected void run(String[] args) throws Exception {
        
        // Keeps the class name after the last dot, so edu.cmu.ml.rtw.kb.TheoTest gives TheoTest.
        String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);
        String cmd = null;
        String arg1 = null;
        String arg2 = null;
        String kbFormat = null;
        String kbLocation = null;
        boolean writeMode = false;

        // Long-only options report their id through longbuffer, with getopt returning 0
        StringBuffer longbuffer = new StringBuffer();
        // The id getopt writes into longbuffer for --kbformat.
        final int L_KBFORMAT = 1;

        LongOpt[] longopts =
        {
              new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
              new LongOpt("kbformat", LongOpt.REQUIRED_ARGUMENT, longbuffer, L_KBFORMAT)
            , new LongOpt("write", LongOpt.NO_ARGUMENT, null, 'w')
        };
        // The short options -h and -w match --help and --write; kbformat has no short form.
        Getopt g = new Getopt(progname, args, "hw", longopts);
        int c;
    
        while ((c = g.getopt()) != -1)
        {
            switch(c)
            {
                case 0:
                    // "1" is L_KBFORMAT written as text, which is what getopt stores in the
                    // buffer.
                    if (longbuffer.toString().equals("1")) {
                        kbFormat = g.getOptarg();
                    } else {
                        throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
                    }
                    break;
                case 'h':
                    Usage(progname);
                    // exit(0) ends the program here, so control never falls through to the 'w'
                    // case.
                    System.exit(0);
                case 'w':
                    writeMode = true;
                    break;
                case '?':
                    // getopt returns '?' for an unknown option or a missing required argument, and
                    // this exits with status 1.
                    System.exit(1);
                default:
                    throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
            }
        }

        // Non-option arguments fill kbLocation, cmd, arg1 and arg2 in order; for "kbdir writedot
        // MyGraph bob" that gives kbLocation=kbdir, cmd=writedot, arg1=MyGraph, arg2=bob, and a
        // fifth argument exits with status 1.
        for (int i = g.getOptind(); i < args.length; i++) {
            String arg = args[i];
            if (kbLocation == null) {
                kbLocation = arg;
            } else if (cmd == null) {
                cmd = arg;
            } else if (arg1 == null) {
                arg1 = arg;
            } else if (arg2 == null) {
                arg2 = arg;
            } else {
                System.err.println("Too many commandline arguments.  Use --help for help.");
                System.exit(1);
            }
        }

        // The KB location and the command are required; arg1 and arg2 may stay null.
        if (kbLocation == null || cmd == null) {
            Usage(progname);
            System.exit(1);
        }

        // The KB is opened only after parsing succeeds and before any command runs.
        init(kbFormat, kbLocation, writeMode);
        
        // "gojira" runs both steps in order, since gojira2 looks up what gojira1 creates.
        if (cmd.equals("gojira")) {
            gojira1();
            gojira2();
        } else if (cmd.equals("gojira1")) {
            gojira1();
        } else if (cmd.equals("gojira2")) {
            gojira2();
        } else if (cmd.equals("writedot")) {
            // arg1 is the title and arg2 is the start name (null means the whole graph).
            writedot(arg2, arg1);
        } else if (cmd.equals("print")) {
            // Without a name argument, arg1 is still null when it is passed here.
            printEntity(arg1);
        } else if (cmd.equals("example2011")) {
            example2011();
        } else if (cmd.equals("listtest")) {
            listtest();
        } else {
            // An unknown command throws, and main turns that into a fatal log entry and exit
            // status 2.
            throw new RuntimeException("Unrecognized command \"" + cmd + "\"");
        }
        
    }
    
    /** Main entry point
     * @param args
     */
    public static void main(String[] args) throws Exception {
        
        try {
            // A fresh instance starts with kb null, so run's call to init opens the KB.
            TheoTest me = new TheoTest();
            me.run(args);
        }
        catch (Exception e) {
            // Status 2 marks an uncaught failure, apart from the status 1 used for usage and
            // argument errors.
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
      
    }
}
