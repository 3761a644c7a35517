import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: packs the plain files of a folder into /resource.1, /resource.2 ... in the format
 * that ImageCache reads. Each pack is an index (writeUTF name, writeChar offset from the start of
 * the pack, writeChar size, ended by writeUTF "*EOF*") followed by the data in index order.
 * Offsets and sizes are 16-bit, so a pack is closed before it would pass 64 KiB.
 */
public class PackResources {

    public static void main(String[] args) throws IOException {
        // Sorting fixes the order of files in the packs, so the same folder always gives the same
        // packs.
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        new File(args[1]).mkdirs();
        int pack = 1;
        List<File> group = new ArrayList<>();
        for (File file : files) {
            group.add(file);
            // A file that pushes the pack past 0xFFFF bytes goes back out and starts the next
            // pack, so every offset and size still fits in 16 bits.
            if (packSize(group) > 0xFFFF) {
                group.remove(group.size() - 1);
                write(group, new File(args[1], "resource." + pack++));
                group.clear();
                group.add(file);
            }
        }
        // The last group is always written; with no files at all, resource.1 holds only the
        // "*EOF*" entry.
        write(group, new File(args[1], "resource." + pack++));
        // a pack left from an earlier build would be read as part of this one
        new File(args[1], "resource." + pack).delete();
    }

    private static int indexSize(List<File> group) {
        // This counts one byte per character, which matches writeUTF for ASCII names: 2 length
        // bytes plus 5 gives 7 for "*EOF*".
        int size = 2 + "*EOF*".length();
        for (File file : group) {
            // Each entry takes 2 length bytes, the name, then 2 bytes of offset and 2 of size;
            // "a.png" takes 2 + 5 + 4 = 11.
            size += 2 + file.getName().length() + 4;
        }
        return size;
    }

    private static int packSize(List<File> group) {
        int size = indexSize(group);
        for (File file : group) {
            size += (int) file.length();
        }
        return size;
    }

    private static void write(List<File> group, File out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Data starts right after the index: one file "a.png" gets offset 11 + 7 = 18.
        int offset = indexSize(group);
        for (File file : group) {
            data.writeUTF(file.getName());
            // writeChar keeps only the low 16 bits, which is why packSize caps a pack at 0xFFFF.
            data.writeChar(offset);
            data.writeChar((int) file.length());
            offset += (int) file.length();
        }
        data.writeUTF("*EOF*");
        for (File file : group) {
            data.write(Files.readAllBytes(file.toPath()));
        }
        Files.write(out.toPath(), bytes.toByteArray());
    }
}
