package com.garribex.linkedvideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import java.io.FileOutputStream;
import java.nio.file.Path;
import javafx.util.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkedVideoTest {

    @Test
    void savedLinksReadBackWithNextAndPreviousStations(@TempDir Path dir) throws Exception {
        LinkedVideo video = new LinkedVideo("dive.mp4");
        video.getStationTimeLinks().add(new StationTimeLink("cave.tml", 4, 14, 40));
        video.getStationTimeLinks().add(new StationTimeLink("cave.tml", 1, 11, 10));
        video.getStationTimeLinks().add(new StationTimeLink("cave.tml", 2, 12, 25));
        // Written the way MapController.onSaveLinkFileAction writes it.
        String path = dir.resolve("dive.mp4.vlnk").toString();
        Marshaller m = JAXBContext.newInstance(LinkedVideo.class).createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            m.marshal(video, out);
        }

        LinkedVideo read = LinkedVideo.loadLinkedVideo(path);
        assertEquals(3, read.getStationTimeLinks().size());
        StationTimeLink first = read.getStationTimeLinks().get(0);
        assertEquals("cave.tml", first.getStationFileName());
        assertEquals(4, first.getStationID());
        assertEquals(14, first.getAGGstationID());
        assertEquals(12, read.getNextStation(Duration.seconds(15)).getAGGstationID());
        assertEquals(11, read.getPreviousStation(Duration.seconds(15)).getAGGstationID());
        assertEquals(12, read.getNextStation(Duration.seconds(25)).getAGGstationID());
        assertEquals(12, read.getPreviousStation(Duration.seconds(25)).getAGGstationID());
        assertNull(read.getNextStation(Duration.seconds(41)));
        assertNull(read.getPreviousStation(Duration.seconds(9)));
    }
}
