// Stand-in for the Google Analytics service's StandardExceptionParser: turns an exception into a
// short description: its root cause's class and message, the first stack frame (preferring the
// app's own packages) and the thread name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> packages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.getClass().getSimpleName());
        if (root.getMessage() != null) {
            sb.append(": ").append(root.getMessage());
        }
        StackTraceElement frame = pickFrame(root.getStackTrace());
        if (frame != null) {
            String className = frame.getClassName();
            sb.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }

    /** The first frame in one of the known packages, else the first frame, else null. */
    private StackTraceElement pickFrame(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            for (String pkg : packages) {
                if (frame.getClassName().startsWith(pkg + ".")) {
                    return frame;
                }
            }
        }
        return frames.length > 0 ? frames[0] : null;
    }
}
