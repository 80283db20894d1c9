package com.orange.decoder.csv;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CsvDecodingOptions {

    /**
     * true if the first line corresponds to column headers
     */
    private boolean useHeader = false;
    /**
     * The Column Separator
     */
    @Builder.Default
    private char columnSeparator = ',';

    /**
     * true if multiline cells expected or not. If not cells only with one line should be considered
     */
    private boolean multiLine = false;

    /**
     * The Line Feed Separator
     */
    @Builder.Default
    private String lineFeedSeparator = "\n";

    /**
     * The Column quote character
     */
    @Builder.Default
    private char quoteChar = '"';
    /**
     * true if the escape character should be used
     */
    private boolean useEscapeChar = false;

    @Builder.Default
    private char escapeChar = '\\';
    /**
     * The representation of the null value
     */
    @Builder.Default
    private String nullValue = "";
    /**
     * don't preserve whitespace in unquoted CSV values
     */
    private boolean skipWhiteSpace = false;

}
