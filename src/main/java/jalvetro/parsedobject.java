package jalvetro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* The records of one parsed reply: record#N's table.col#value pairs go into mapsVals[N]. */
public class parsedobject {

    public HashMap<String, String>[] mapsVals;
    public int records_count = 0;
    public String tblname = "";
    public Map<String, String> retmap = null;
    public List<String> da = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    public parsedobject(int r) {
        // Generic arrays cannot be created directly, hence the raw array; every slot starts null.
        mapsVals = new HashMap[r];
    }
}
