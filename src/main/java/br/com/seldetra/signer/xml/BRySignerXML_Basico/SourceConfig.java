/*
 * Holds either a single value or a prefix/URI pair, and records in mode which of the three
 * SourceMode cases applies. Callers read the public fields, since the accessors are private.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

/**
 * Configuracao de origem: um valor simples ou um par prefixo/URI.
 */
public final class SourceConfig
{
    public static final class SourceMode
    {
        public static final int EMPTY = 1;
        public static final int FILLED = 2;
        public static final int PREFIX_AND_URI = 3;

        private SourceMode()
        {
        }
    };

    /**
     * A value of "" gives EMPTY and any other text gives FILLED. A null value throws
     * NullPointerException at equals, and prefix and uri stay null.
     */
    public SourceConfig(final String value)
    {
        this.value = value;

        if ( this.value.equals("") )
            this.mode = SourceMode.EMPTY;
        else
            this.mode = SourceMode.FILLED;

    }

    /**
     * A null uri is stored as "" and a null prefix as the text "null", so neither field is null
     * afterwards. The value field stays null in this mode.
     */
    public SourceConfig(final String prefix, final String uri)
    {
        if (uri != null )
            this.uri = uri;
        else
            this.uri = "";

        if (prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "null";

        this.mode = SourceMode.PREFIX_AND_URI;

    }

    private String getPrefix()
    {
        return this.prefix;
    }

    private void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    private String getValue()
    {
        return this.value;
    }

    private void setValue(String value)
    {
        this.value = value;
    }

    private String getUri()
    {
        return this.uri;
    }

    private void setUri(String uri)
    {
        this.uri = uri;
    }

    private int getMode()
    {
        return this.mode;
    }

    private void setMode(int mode)
    {
        this.mode = mode;
    }

    public String prefix;
    public String value;
    public String uri;
    public int mode;
};
