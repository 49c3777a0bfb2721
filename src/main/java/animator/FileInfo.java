package animator;

/**
 * One file opened by the running program: its name, the input typed for it so far and the read
 * position in that input.
 */
class FileInfo {
    String name;
    StringBuffer input = new StringBuffer();
    int position = 0;

    FileInfo(String name) {
        this.name = name;
    }
}
