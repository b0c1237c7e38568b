package kd.tmc.ifm.validator;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Runner;

/** Runs fixtures whose references are written `@entity:id` (`@dates`: interest start and last date 2026-01-10),
 * and lists the messages one a line. */
final class ValidatorTestSupport {
    private ValidatorTestSupport() {
    }

    static String json(String fixture) {
        return fixture.replaceAll("@([a-z_]+):(\\d+)", "{\"entity\": \"$1\", \"id\": $2}")
                .replace("@dates", "\"startintdate\": \"2026-01-10\", \"lastintdate\": \"2026-01-10\"");
    }

    static OperationResult run(String fixture) {
        return Runner.run(json(fixture));
    }

    /** "billId: message" per message, warnings marked "(W)", one a line. */
    static String messages(OperationResult result) {
        return result.getInfos().stream()
                .map(info -> info.pkValue() + ": " + (info.level() == ErrorLevel.Warning ? "(W) " : "") + info.message())
                .collect(Collectors.joining("\n"));
    }
}
