package hr.selsano.bixolon.driver.command.print;

/**
 * Print commands.
 */
public enum Print {
    // CR LF: prints the buffered line and feeds the paper one line
    PRINT_LINE_FEED;

    public byte[] getCommand() {
        return new byte[]{0x0D, 0x0A};
    }
}
