/* Stand-in for the host platform's distributed-transaction check: the bills still locked by an unfinished
 * transaction are the host_unfinishedtx rows that the fixture loads. */
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.host.HostStore;

public class TxCheckUtil {
    private TxCheckUtil() {
    }

    public static List<String> loadUnfinishedTx(List<String> ids) {
        Set<String> locked = HostStore.all("host_unfinishedtx").stream()
                .map(row -> row.getString("billid")).collect(Collectors.toSet());
        return ids.stream().filter(locked::contains).collect(Collectors.toList());
    }
}
