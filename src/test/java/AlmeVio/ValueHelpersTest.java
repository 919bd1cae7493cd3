package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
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

    @Test
    void dateValueTriesTheFormatThenTheCacheThenTheLocaleThenTheDefaults() {
        assertThrows(ApiException.class, () -> DateValue.parse("2023-05-15", "MM/dd/yyyy"));
        DateValue d = DateValue.parse("2023-05-15 10:20:30");
        assertEquals(List.of(2023, 5, 15), List.of(d.getYear(), d.getMonth(), d.getDay()));
        assertEquals("yyyy-MM-dd HH:mm:ss", ((SimpleDateFormat) DateValue.getDateFormat("yyyy-MM-dd HH:mm:ss")).toPattern());
        assertEquals(11, DateValue.parse("Nov 2, 2023", null, null, Locale.US).getMonth());
    }

    @Test
    void dateValueConverterWritesDatesInTheColumnsFormat() throws Exception {
        ColumnInfo column = new ColumnInfo("CloseDate", java.sql.Types.DATE, 10);
        DateValueConverter converter = new DateValueConverter();
        assertEquals("2023-05-15", converter.convert(java.sql.Date.valueOf("2023-05-15"), column));
        column.dateFormat = "dd.MM.yyyy";
        assertEquals("15.05.2023", converter.convert(new DateValue2(2023, 5, 15), column));
        assertThrows(ConnectorException.class, () -> converter.convert("2023-05-15", column));
    }
}
