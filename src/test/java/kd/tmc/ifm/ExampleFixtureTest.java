/*
 * Runs the README's product-enable example and checks that products 101 and 102 succeed while 103
 * fails with two errors.
 */
package kd.tmc.ifm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Runner;

/** The README's example, run as the README runs it. */
class ExampleFixtureTest {
    @Test
    void productEnableRefusesOnlyTheIncompleteProduct() throws Exception {
        // The path is relative to the working directory of the test run.
        OperationResult result = Runner.run(Files.readString(Path.of("examples/ldproduct-enable.json")));
        // The operation counts as a success even though one product fails.
        assertTrue(result.isSuccess());
        assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
        // List equality checks both messages for 103 and their order.
        assertEquals(List.of(new OperationResult.Info(103L, ErrorLevel.Error, "请填写产品名称。"),
                new OperationResult.Info(103L, ErrorLevel.Error, "请填写利率类型。")), result.getInfos());
    }
}
