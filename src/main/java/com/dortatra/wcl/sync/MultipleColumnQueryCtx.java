package com.dortatra.wcl.sync;

import java.util.List;

/**
 * A "column IN (?, ?, ...)" selection with its arguments, for one query over many ids. The
 * arguments can be refilled for another list of ids of at most the same length.
 */
class MultipleColumnQueryCtx {
    final String query;
    final String[] args;

    MultipleColumnQueryCtx(String column, List<Long> ids) {
        StringBuilder builder = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        query = builder.append(')').toString();
        args = new String[ids.size()];
        fillArgs(ids);
    }

    /**
     * Sets the arguments to the given ids; placeholders beyond them repeat the last id, which
     * leaves the selection unchanged.
     */
    void fillArgs(List<Long> ids) {
        for (int i = 0; i < args.length; i++) {
            args[i] = ids.isEmpty() ? "" : String.valueOf(ids.get(Math.min(i, ids.size() - 1)));
        }
    }
}
