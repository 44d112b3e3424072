package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The commands and admin jobs (CM1–CM4), run as the single player types them. */
class CommandsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    /** CM1: {@code /tc4dev research <key>} completes the node with all of its prerequisites. */
    @Test
    void devResearchCompletesPrerequisites() {
        var data = Launcher.player().getPersistentData();
        assertFalse(ResearchProgress.completed(data).contains("NITOR"));
        Launcher.command("tc4dev research NITOR");
        var completed = ResearchProgress.completed(Launcher.player().getPersistentData());
        assertTrue(completed.contains("NITOR"), completed.toString());
        assertTrue(completed.size() > 1, "prerequisites granted: " + completed);
    }
}
