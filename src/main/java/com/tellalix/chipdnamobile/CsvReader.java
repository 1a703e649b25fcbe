package com.tellalix.chipdnamobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

class CsvReader
{
    // The default field delimiter
    static final char DELIMITER = ',';

    // The default quote character
    static final char QUOTE = '"';

    // The default number of lines to skip
    static final int DEFAULT_HEADER_LINES = 0;

    private BufferedReader reader;
    private char separator;
    private char quote;
    private int skipLines;
    private boolean headerSkipped;
    private boolean hasMore = true;

    /**
     * Reader-based constructor that assumes a default separator
     *
     * @param reader The stream containing the source data
     */
    CsvReader(Reader reader)
    {
        this(reader, DELIMITER, QUOTE, DEFAULT_HEADER_LINES);
    }

    /**
     * Reader-based constructor that takes all parameters
     * 
     * @param reader The stream containing the source data
     * @param separator The field delimiter
     * @param quote The quote character
     * @param skipLines The number of lines to skip before reading
     */
    CsvReader(Reader reader, char separator, char quote, int skipLines)
    {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.skipLines = skipLines;
    }

    String[] readNext() throws IOException
    {
        String nextLine = readLine();
        // hasMore is updated by readLine, so it must be checked after the read. Once the input is
        // exhausted every call returns null.
        return hasMore ? parseLine(nextLine) : null;
    }

    private String readLine() throws IOException
    {
        if (!headerSkipped)
        {
            // Header lines are skipped only once, before the first line that is read.
            for (int i = 0; i < skipLines; i++)
            {
                reader.readLine();
            }
            headerSkipped = true;
        }

        String line = reader.readLine();
        if (line == null)
        {
            hasMore = false;
        }

        return hasMore ? line : null;
    }

    private String[] parseLine(String nextLine) throws IOException
    {

        if (nextLine == null)
        {
            return null;
        }

        List<String> tokensOnThisLine = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        do
        {
            if (inQuotes)
            {
                // continuing a quoted section, reappend newline
                sb.append("\n");
                // A quoted field spanning lines pulls in the next physical line and restores the
                // newline that readLine removed. At end of input the partial field is kept.
                nextLine = readLine();
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++)
            {

                char c = nextLine.charAt(i);
                if (c == quote)
                {
                    // this gets complex... the quote may end a quoted block, or escape another quote.
                    // do a 1-char lookahead:
                    if (
                        inQuotes  // we are in quotes, therefore there can be escaped quotes in here.
                        && nextLine.length() > (i + 1)  // there is indeed another character to check.
                        && nextLine.charAt(i + 1) == quote
                    )
                    {  // ..and that char. is a quote also.
                        // we have two quote chars in a row == one quote char, so consume them both and
                        // put one on the token. we do *not* exit the quoted text.
                        sb.append(nextLine.charAt(i + 1));
                        // Skips the second quote of a doubled pair so it does not toggle inQuotes.
                        i++;
                    }
                    else
                    {
                        inQuotes = !inQuotes;
                        // the tricky case of an embedded quote in the middle: a,bc"d"ef,g
                        if (
                            i > 2  // not on the beginning of the line
                            && nextLine.charAt(i - 1) != this.separator // not at the beginning of an escape sequence
                            && nextLine.length() > (i + 1)
                            && nextLine.charAt(i + 1) != this.separator // not at the end of an escape sequence
                        )
                        {
                            sb.append(c);
                        }
                    }
                }
                else if (c == separator && !inQuotes)
                {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer(); // start work on next token
                }
                else
                {
                    sb.append(c);
                }
            }
        } while (inQuotes);

        // The final field is always added, so an empty line yields one empty string and a trailing
        // separator yields a trailing empty field.
        tokensOnThisLine.add(sb.toString());
        return tokensOnThisLine.toArray(new String[0]);
    }

    void close() throws IOException
    {
        reader.close();
    }
}
