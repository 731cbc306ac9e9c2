/*
 * Inserts two async rows for user1 as type-503 requests, then lists the ids and infos, deletes the
 * first id and lists again, printing each step. The user, module and role set on tro are the same
 * ones written into each row.
 */
import jalvetro.JalveTro;

/* Lists, adds and deletes async messages through JalveTro: java -cp target/classes examples/Example.java examples/config.txt */
public class Example {

    public static void main(String[] args) throws Exception {
        JalveTro tro = new JalveTro(args[0]);
        tro.userid = "user1";
        tro.Module_ID = "mod1";
        tro.Role_id = "role1";
        for (String[] row : new String[][] {{"1001", "first-message"}, {"1002", "second-message"}}) {
            String tlv = "pasynctbl.asyncid#" + row[0] + "&pasynctbl.info#" + row[1] + "&pasynctbl.usrid#user1"
                    + "&pasynctbl.module#mod1&pasynctbl.role#role1";
            tro.performFulloperation(503, tlv.length(), tlv);
        }
        tro.get_my_async_ids_and_info();
        System.out.println("async ids: " + tro.asyncids + " infos: " + tro.asyncinfos);
        // Index 0 makes the first listed id the current asyncId, which delete_async then removes.
        tro.getNextAsyncId(tro.asyncids, 0);
        System.out.println("deleted " + tro.asyncId + ": " + tro.delete_async());
        tro.get_my_async_ids_and_info();
        System.out.println("async ids: " + tro.asyncids + " infos: " + tro.asyncinfos);
    }
}
