package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class ValueHelpersTest {
    @Test
    void dialectWritesTheKeyColumnsQuoted() throws Exception {
        ColumnList<ColumnDef> cols = new ColumnList<ColumnDef>();
        cols.add(new ColumnDef("Id", 0));
        cols.add(new ColumnDef("Name", 1));
        SqlDialectFormatter dialect = new SqlDialectFormatter();
        assertEquals("", dialect.primaryKeyClause(cols));
        cols.get(0).primaryKey = true;
        cols.get(1).primaryKey = true;
        cols.get(1).name = "Na\"me";
        assertEquals("PRIMARY KEY(\"Id\", \"Na\"\"me\") ENABLED", dialect.primaryKeyClause(cols));
    }

    @Test
    void binaryStringValueIsASequenceOfItsNameAndBits() {
        BinaryStringValue value = new BinaryStringValue();
        value.text = "1.2.840.113549.1.1.1";
        value.data = new byte[] { 1, 2 };
        ByteWriter out = new ByteWriter();
        value.encode(out);
        assertEquals("3012300b06092a864886f70d0101010303000102",
                HexFormat.of().formatHex(out.toByteArray()));
    }
}
