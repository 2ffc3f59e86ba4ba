/*
 * Stand-in for the detector of the plug-in findbugs-atlassian-plugin-0.2.jar, which no registry
 * serves; written for this project from what PluginsValidator asks of it. It reports a put-like
 * call on a type named like a cache when a key or value, as its type stands on the operand stack,
 * is not java.io.Serializable.
 */
package com.atlassian.cdc.findbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.OpcodeStack;
import edu.umd.cs.findbugs.ba.AnalysisContext;
import edu.umd.cs.findbugs.bcel.OpcodeStackDetector;
import org.apache.bcel.generic.ObjectType;

public class FindNonSerializableUsageWithCache extends OpcodeStackDetector {
    private static final ObjectType SERIALIZABLE = ObjectType.getInstance("java.io.Serializable");
    private final BugReporter bugReporter;

    public FindNonSerializableUsageWithCache(BugReporter bugReporter) {
        this.bugReporter = bugReporter;
    }

    @Override
    public void sawOpcode(int seen) {
        if ((seen != INVOKEINTERFACE && seen != INVOKEVIRTUAL) || !getNameConstantOperand().startsWith("put")
                || !getClassConstantOperand().toLowerCase().contains("cache")) {
            return;
        }
        for (int i = 0; i < getNumberArguments(getSigConstantOperand()); i++) {
            OpcodeStack.Item item = stack.getStackItem(i);
            String sig = item.getSignature();
            if (item.isNull() || !sig.startsWith("L")) {
                continue;
            }
            ObjectType type = ObjectType.getInstance(sig.substring(1, sig.length() - 1).replace('/', '.'));
            try {
                if (!AnalysisContext.currentAnalysisContext().getSubtypes2().isSubtype(type, SERIALIZABLE)) {
                    bugReporter.reportBug(new BugInstance(this, "CDC_NON_SERIALIZABLE_CACHE_ENTRY", NORMAL_PRIORITY)
                            .addClassAndMethod(this).addType(sig).addSourceLine(this));
                }
            } catch (ClassNotFoundException e) {
                AnalysisContext.reportMissingClass(e);
            }
        }
    }
}
