package uk.co.privevel.pdv.properties.compress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties format checking and clean-up utility. This takes a bundle.properties file,
 * groups the properties belonging to each name block, drops redundant entries and
 * writes the result to standard output.
 * 
 */
public class CompressProperties {
    private String fileName;
    
    public CompressProperties(String fileName) {
        this.fileName = fileName;
    };
    
    public static void main(String[] args) throws IOException {
        new CompressProperties("util\\uk\\co\\privevel\\pdv\\properties\\compress\\bundle.properties.backup").process();
    }

    /**
     * This matches a non-comment line whose key ends in ".name". Group 1 is the block key, which
     * identifies the lines that belong to the block.
     */
    Pattern nameLine = Pattern.compile("([^#].*)\\.name\\s*=\\s*(.*)");
    /**
     * This matches any "key.suffix = value" line. Because group 1 is greedy, the suffix is the
     * last dotted word, for example "a.b.text" gives "a.b" and "text".
     */
    Pattern moreLine = Pattern.compile("([^#].*)\\.(\\w+)\\s*=\\s*(.*)");
    Pattern generalProperty = Pattern.compile("([^#].*?)\\s*=\\s*(.*)");    
    
    private void process() throws IOException {
        FileReader reader = new FileReader(new File(fileName));
        BufferedReader lineReader = new BufferedReader(reader);
        String line = lineReader.readLine();

        // While nameMode is true, the following lines are gathered into nameModeMap until a line
        // with a different key closes the block.
        boolean nameMode = false;
        String nameVar = null;
        String nameVarValue = null;
        
        HashMap<String, String> nameModeMap = new HashMap<String, String>();
        
        while (line != null) {
            boolean skipRead = false;
            boolean skipLine = false;
            
            skipLine = remove(line);

            if (!skipLine) {
                if (!nameMode) {
                    Matcher matcher = nameLine.matcher(line);
                    if (matcher.matches()) {
                        // Read the name line 
                        nameVar = matcher.group(1);
                        nameVarValue = matcher.group(2);
                        
                        // Each block starts from an empty map, so entries from the previous block
                        // are never carried into this one.
                        nameModeMap.clear();
                        nameModeMap.put("name", nameVarValue);
                        nameMode = true;
                    } else {
                        // This line is not within a name block so output it
                        System.out.println(line);
                    }
                } else {
                    boolean outputLine = false;
                    
                    // The block is treated as closed unless this line proves it continues, either
                    // by having the same key or by not being a property line at all.
                    nameMode = false;
                    Matcher matcher = moreLine.matcher(line);
                    if (matcher.matches()) {
                        String moreLineVar = matcher.group(1);
                        String moreLineVarType = matcher.group(2);
                        String moreLineVarValue = matcher.group(3);
                        
                        if (moreLineVar.equals(nameVar)) {
                            nameModeMap.put(moreLineVarType, moreLineVarValue);
                            nameMode = true;
                        } else {
                            Matcher nameMatcher = nameLine.matcher(line);
                            if (nameMatcher.matches()) {
                                // This line is a definition for another entry, but has a different
                                // key - skip this line and wait for the next time around the loop.
                                // Extract the details of this line and process them at the next loop.
                                skipRead = true;
                            } else {
                                // This line is not a template - it will be output
                                outputLine = true;
                            }
                        }
                    } else {
                        // A line that is not a property, such as a comment or a blank line, is
                        // echoed straight away and does not end the block. It is therefore printed
                        // before the block's grouped entries.
                        outputLine = true;
                        nameMode = true;
                    }
    
                    // The collected block is written once it has closed; a block still open
                    // when the file ends is written after the loop.
                    if (!nameMode) {
                        // Process this line
                        processNameMode(nameVar, nameModeMap);
                    }
    
                    if (outputLine) {
                        System.out.println(line);
                    }
                }
            }

            if (!skipRead) {
                // The file is read one line at a time until readLine returns null. The readers are
                // never closed.
                line = lineReader.readLine();
            }
        }
        if (nameMode) {
            processNameMode(nameVar, nameModeMap);
        }
    }

    /**
     * Remove defined properties (kept for cleaning up the property set)
     * @param line      the line to check
     * @return true if the line should be dropped
     */
    private boolean remove(String line) {        
        Matcher matcher = generalProperty.matcher(line);
        if (matcher.matches()) {
            String key = matcher.group(1);
            // Any property whose key contains "title.toolTip" is dropped everywhere, whether or
            // not it is inside a block.
            if (key.contains("title.toolTip")) {
                return true;
            }
        }

        return false;
    }

    private void processNameMode(String nameVar, HashMap<String, String> nameModeMap) {
        String name = nameModeMap.get("name");
        nameModeMap.remove("name");

        // Each known suffix is taken out of the map so that only unknown suffixes remain for the
        // loop at the end.
        String longDes = nameModeMap.get("longDescription");
        longDes = (longDes != null) ? longDes.trim() : null;
        nameModeMap.remove("longDescription");

        String shortDes = nameModeMap.get("shortDescription");
        shortDes = (shortDes != null) ? shortDes.trim() : null;
        nameModeMap.remove("shortDescription");

        String text = nameModeMap.get("text");
        text = (text != null) ? text.trim() : null;
        nameModeMap.remove("text");

        String toolTip = nameModeMap.get("toolTip");
        toolTip = (toolTip != null) ? toolTip.trim() : null;
        nameModeMap.remove("toolTip");

        String mnemonic = nameModeMap.get("mnemonic");
        nameModeMap.remove("mnemonic");
        mnemonic = (mnemonic != null) ? mnemonic.trim() : null;

        // A long description that is the same as the short one is dropped, and a short description
        // that is the same as the text is dropped. These checks use the trimmed values.
        if ((longDes != null) && (shortDes != null) && (longDes.equals(shortDes))) {
            longDes = null;
        }

        if ((shortDes != null) && (text != null) && (text.equals(shortDes))) {
            shortDes = null;
        }

        if ((toolTip != null) && (toolTip.length() == 0)) {
            toolTip = null;
        }

        if ((mnemonic != null) && (mnemonic.length() == 0)) {
            mnemonic = null;
        }
        // Known keys are written in a fixed order. Remaining keys follow in HashMap order, which
        // is not guaranteed to be stable.
        output(nameVar, "text", text);
        output(nameVar, "shortDescription", shortDes);
        output(nameVar, "longDescription", longDes);
        output(nameVar, "toolTip", toolTip);
        output(nameVar, "mnemonic", mnemonic);

        for (String key : nameModeMap.keySet()) {
            String value = nameModeMap.get(key);
            value = (value != null) ? value : "";
            
            output(nameVar, key, value);
        }
    }

    private void output(String nameVar, String nameKey, String value) {
        // A null value means "omit this entry", so empty tooltip and mnemonic values are not
        // written.
        if (value != null) {
            System.out.println(nameVar + "." + nameKey + " = " + value);
        }
    }
}
