import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.evvonia.sce.fx3d.FX3DHelper;

class FX3DHelperTest {
    @Test
    void getUrlReadsUrlsAndLeavesInlineDefinitions(@TempDir Path dir) throws Exception {
        assertNull(FX3DHelper.getUrl(""));
        assertNull(FX3DHelper.getUrl("1 - x^2"));
        assertNull(FX3DHelper.getUrl("float frep(float x, float y, float z, float t) { return x; }"));
        Path file = dir.resolve("def.txt");
        Files.writeString(file, "x = u;");
        assertEquals("x = u;", FX3DHelper.getUrl(" " + file.toUri() + "\n"));
        assertThrows(IOException.class, () -> FX3DHelper.getUrl(dir.resolve("none").toUri().toString()));
    }
}
