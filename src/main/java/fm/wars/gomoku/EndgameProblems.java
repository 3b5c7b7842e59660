/*
 * Holds one endgame problem set at a time, loaded from a raw resource with one line per problem,
 * along with a cursor and a record of solved problems. loadProblemSet must run first, because it
 * sets the context, set name and list that currentProblem, seek and markCurrentSolved rely on. The
 * cursor and the solved record are kept in default shared preferences under keys that end in the
 * set name, so each set keeps its own position and progress. Solved state is a string in which
 * each character packs four problems as bits, counted from 'a'.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm.wars.shogiquest.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EndgameProblems {
    /**
     * The single shared instance; its fields hold whichever set was loaded last.
     */
    private static final EndgameProblems INSTANCE = new EndgameProblems();
    private Context context;
    private String problemSetName;
    private int pointer;
    private List<MoveList> problemList;

    public static EndgameProblems getInstance() {
        return INSTANCE;
    }
    private EndgameProblems() {
    }

    private static String numProblemsKey(String problemSetName) {
        return "num_endgame_problems_" + problemSetName;

    }
    private static String pointerKey(String problemSetName) {
        return "endgame_problem_pointer_" + problemSetName;
    }

    private static String maskKey(String problemSetName) {
        return "endgame_problem_smask_" + problemSetName;
    }

    /**
     * Character i holds problems 4i to 4i+3 as bits 0 to 3 of (char - 'a'); for example, "ae"
     * means only problem 6 is solved.
     */
    private String solvedMask;
    
    public MoveList seek(int n) {
        // Adding the size keeps the sum non-negative when stepping back: with 10 problems and the
        // pointer at 0, seek(-1) gives (0 - 1 + 10) % 10 = 9.
        pointer =
            (pointer + n + problemList.size()) % problemList.size();
        return currentProblem();
    }

    public MoveList currentProblem() {
        // A pointer restored from preferences can lie past the end of the list, so it restarts at
        // 0.
        if (pointer >= problemList.size()) {
            pointer = 0;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        // Each call saves the cursor, so the set reopens at the same problem.
        edit.putInt(pointerKey(problemSetName), pointer);
        edit.commit();
        return problemList.get(pointer);
    }

    private String loadMask(Context context, String problemSetName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        return prefs.getString(maskKey(problemSetName), "");
    }

    public boolean isCurrentSolved() {
        int i = pointer / 4;
        if (solvedMask.length() <= i) {
            return false;
        }
        // For example, pointer 6 reads character 1 and tests bit 2 (value 4).
        return (((solvedMask.charAt(i) - 'a') & (1 << (pointer % 4))) != 0);
    }

    public void loadProblemSet(Context context, String problemSetName) {
        this.context = context;
        this.problemSetName = problemSetName;
        problemList = new ArrayList<MoveList>();
        // The raw resource is named after the set and looked up in the package named by
        // R.string.package_name.
        int resId = context.getResources().getIdentifier(problemSetName, "raw",
                context.getString(R.string.package_name));
        InputStream in = context.getResources().openRawResource(resId);
        BufferedReader b = new BufferedReader(new InputStreamReader(in));
        // Any exception while reading or parsing ends the loop and keeps the entries added so far;
        // the count stored below is whatever was collected.
        try {
            for (int i = 0; ; ++i) {
                String r = b.readLine();
                MoveList ml = new MoveList();
                ml.parseLine(r, 0, i);
                problemList.add(ml);
                if (r == null) {
                    break;
                }
            }
        }
        catch (Exception e) {/*ignore*/}
        try { b.close(); } catch (Exception e) {/*ignore*/}
        String nk = numProblemsKey(this.problemSetName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(nk, problemList.size());
        edit.commit();
        loadState(context, problemSetName);
    }

    private void loadState(Context context, String problemSetName) {
        String pk = pointerKey(problemSetName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        this.pointer = prefs.getInt(pk, 0);
        this.solvedMask = loadMask(context, problemSetName);
    }

    public int countSolved(Context context, String problemSetName) {
        // This replaces the in-memory mask with the named set's mask, which isCurrentSolved and
        // markCurrentSolved then use.
        this.solvedMask = loadMask(context, problemSetName);
        int n = 0;
        for (int i = 0; i < solvedMask.length(); ++i) {
            int m = solvedMask.charAt(i) - 'a';
            // Counts the four low bits of each character; "ae" gives 0 + 1 = 1.
            for (int j = 0; j < 4; ++j) {
                if ((m & (1<<j)) != 0) {
                    ++n;
                }
            }
        }
        return n;
    }

    public int getProblemCount() {
        return problemList.size();
    }

    /**
     * Loads the set only when no count is stored, and returns the set's size either way.
     */
    public int initProblemSet(Context context, String problemSetName) {
        String nk = numProblemsKey(problemSetName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        int n = prefs.getInt(nk, 0);
        // When a count is already stored, problemList is left as it was, so loadProblemSet is
        // still needed before the cursor can be used.
        if (n == 0) {
            loadProblemSet(context, problemSetName);
            n = this.problemList.size();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(nk, n);
            edit.commit();
        }
        return n;
    }

    public void clearMask(String problemSetName) {
        String sk = maskKey(problemSetName);
        // Uses the application context instead of the stored one, so this works before any set is
        // loaded. The in-memory mask keeps its old value until it is reloaded.
        Context context = MyApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(sk);
        edit.commit();
    }



    public void markCurrentSolved() {
        int i = pointer / 4;
        int m;
        // Pads with 'a' (no bits set) so that character i exists before it is read.
        if (solvedMask.length() <= i) {
            for (m = 0; m <= i; ++m) {
                solvedMask += "a";
            }
        }
        m = solvedMask.charAt(i) - 'a';
        m |= (1 << (pointer % 4));
        // 97 is 'a'; adding it turns the bit value back into a character.
        m = 97 + m;
        solvedMask = solvedMask.substring(0, i) + (char)m + solvedMask.substring(i+1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(maskKey(problemSetName), solvedMask);
        edit.commit();
    }


}
