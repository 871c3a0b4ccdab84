/*
 * Checks DiffMatchPatch.diff, which splits two texts into DiffPiece runs tagged EQUAL, DELETE or
 * INSERT. The rebuild helper drops one kind of run, so dropping insertions must give back the old
 * text and dropping deletions the new one. The other tests pin exact piece lists for one changed
 * run, for identical texts and for empty texts.
 */
package com.calvalio.TAT.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvalio.TAT.util.DiffMatchPatch.Operation;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DiffMatchPatchTest {

    /**
     * Joins the texts of all pieces whose operation is not the skipped one, in list order; e.g.
     * DELETE "5", INSERT "6", EQUAL " min" with INSERT skipped gives "5 min".
     */
    private static String rebuild(List<DiffPiece> diff, Operation skipped) {
        StringBuilder text = new StringBuilder();
        for (DiffPiece piece : diff) {
            if (piece.operation != skipped) {
                text.append(piece.text);
            }
        }
        return text.toString();
    }

    @Test
    public void piecesRebuildBothTexts() {
        String[][] pairs = {
                {"5 min", "6 min"},
                {"12:05", "12:50"},
                {"King Street", "Queen Street West"},
                {"abcdef", "xbcdyz"},
                {"now", "in 3 min"},
        };
        for (String[] pair : pairs) {
            List<DiffPiece> diff = new DiffMatchPatch().diff(pair[0], pair[1]);
            assertEquals(pair[0], rebuild(diff, Operation.INSERT));
            assertEquals(pair[1], rebuild(diff, Operation.DELETE));
            // Neighbouring pieces never share an operation, so runs of one kind must come merged.
            for (int i = 1; i < diff.size(); i++) {
                assertTrue(diff.get(i).operation != diff.get(i - 1).operation);
            }
        }
    }

    @Test
    public void changedRunShowsDeletionBeforeInsertionAndKeepsTheRest() {
        assertEquals(Arrays.asList(
                new DiffPiece(Operation.DELETE, "5"),
                new DiffPiece(Operation.INSERT, "6"),
                new DiffPiece(Operation.EQUAL, " min")),
                new DiffMatchPatch().diff("5 min", "6 min"));
        // Only the middle digit differs, so the shared "1" and "5 min" stay EQUAL around one
        // deletion and one insertion.
        assertEquals(Arrays.asList(
                new DiffPiece(Operation.EQUAL, "1"),
                new DiffPiece(Operation.DELETE, "0"),
                new DiffPiece(Operation.INSERT, "2"),
                new DiffPiece(Operation.EQUAL, "5 min")),
                new DiffMatchPatch().diff("105 min", "125 min"));
    }

    @Test
    public void equalAndEmptyTexts() {
        DiffMatchPatch dmp = new DiffMatchPatch();
        assertEquals(Arrays.asList(new DiffPiece(Operation.EQUAL, "7 min")), dmp.diff("7 min", "7 min"));
        assertEquals(Arrays.asList(new DiffPiece(Operation.INSERT, "7 min")), dmp.diff("", "7 min"));
        assertEquals(Arrays.asList(new DiffPiece(Operation.DELETE, "7 min")), dmp.diff("7 min", ""));
        // Two empty texts give no pieces at all, not one empty EQUAL piece.
        assertTrue(dmp.diff("", "").isEmpty());
    }
}
