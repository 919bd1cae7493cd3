/*
 * Encodes and decodes a tagged record of seven fixed blocks, the first of them optional, followed
 * by up to three optional blocks tagged 161, 162 and 163. encode builds everything in a scratch
 * reader and writes its bytes to the target in one call. decodeContent reads the blocks in order
 * and stops at the first incomplete one, returning the offset reached, so it can be called again
 * as more input arrives. The three seen flags live on the instance and record that each optional
 * tag has been checked.
 */
package AlmeVio;

class PacketParser
extends Asn1Sequence
{
    HeaderBlock headerBlock;
    NameBlock nameBlock;
    VersionBlock versionBlock;
    SizeBlock sizeBlock;
    DataBlock dataBlock;
    SizeBlock checksumBlock;
    TrailerBlock trailerBlock;
    OptionalBlock block161;
    OptionalBlock block162;
    OptionalBlock block163;
    /**
     * Set once the tag at that block's position has been examined, so later decodeContent calls on
     * this instance do not peek for it again.
     */
    private boolean block161Seen = false;
    private boolean block162Seen = false;
    private boolean block163Seen = false;
    public PacketParser()
    {
        headerBlock = new HeaderBlock(160);
        nameBlock = new NameBlock();
        versionBlock = new VersionBlock();
        sizeBlock = new SizeBlock();
        dataBlock = new DataBlock();
        checksumBlock = new SizeBlock();
        trailerBlock = new TrailerBlock();
        block161 = new OptionalBlock();
        block162 = new OptionalBlock();
        block163 = new OptionalBlock();
        // The record's own tag, used by encode to wrap the fixed blocks.
        tag = 48;
        block161.setTag(161);
        block162.setTag(162);
        block163.setTag(163);
        block161.setPresent(false);
        block162.setPresent(false);
        block163.setPresent(false);
        headerBlock.content = new HeaderContent();
    }

    @Override
    public void encode(Asn1Reader buffer) throws CodedException
    {
        Asn1Reader tmp = new Asn1Reader();
        if (headerBlock.present)
            headerBlock.encode(tmp);
        nameBlock.encode(tmp);
        versionBlock.encode(tmp);
        sizeBlock.encode(tmp);
        dataBlock.encode(tmp);
        checksumBlock.encode(tmp);
        trailerBlock.encode(tmp);
        // Only the fixed blocks are in tmp when it is wrapped; the optional blocks are appended
        // after this call.
        tmp.wrap(tag);
        if (block161.isPresent())
        {
            // The tag is set again before each optional block is written, with the same value the
            // constructor set.
            block161.setTag(161);
            block161.encode(tmp);
        }
        if (block162.isPresent())
        {
            block162.setTag(162);
            block162.encode(tmp);
        }
        if (block163.isPresent())
        {
            block163.setTag(163);
            block163.encode(tmp);
        }
        buffer.write(tmp.toByteArray());
    }

    @Override
    protected int decodeContent(byte buf[], int total)
    {
        // With the offset already at or past the end there is nothing to read, so the offset
        // returns unchanged.
        if (total >= buf.length)
            return total;
        // The header block is read only when the next tag is 160; otherwise it is marked absent,
        // and encode later skips it.
        if (peekTag(buf, total) == 160)
        {
            total = headerBlock.decode(buf, total);
        } else
        headerBlock.setPresent(false);
        total = nameBlock.decode(buf, total);
        if (!nameBlock.complete)
            return total;
        total = versionBlock.decode(buf, total);
        if (!versionBlock.complete)
            return total;
        total = sizeBlock.decode(buf, total);
        if (!sizeBlock.complete)
            return total;
        total = dataBlock.decode(buf, total);
        if (!dataBlock.complete)
            return total;
        total = checksumBlock.decode(buf, total);
        if (!checksumBlock.complete)
            return total;
        total = trailerBlock.decode(buf, total);
        if (!trailerBlock.complete)
            return total;
        // The three optional tagged blocks are checked once each, in order
        if (!block161Seen)
        {
            // Without at least one more byte the tag cannot be peeked, so the method returns and
            // the flag stays unset for the next call.
            if (total >= buf.length)
                return total;
            checkBlock161(buf, total);
        }
        if (block161.isPresent())
            total = block161.decode(buf, total);
        if (!block162Seen)
        {
            if (total >= buf.length)
                return total;
            checkBlock162(buf, total);
        }
        if (block162.isPresent())
            total = block162.decode(buf, total);
        if (!block163Seen)
        {
            if (total >= buf.length)
                return total;
            checkBlock163(buf, total);
		}
		if (block163.isPresent())
			total = block163.decode(buf, total);
		return finishDecode(buf, total);
	}

	private void checkBlock161(byte buf[], int total)
	{
		if (peekTag(buf, total) == 161)
			block161.setPresent(true);
		block161Seen = true;
	}

	private void checkBlock162(byte buf[], int total)
	{
		if (peekTag(buf, total) == 162)
			block162.setPresent(true);
		block162Seen = true;
	}

	private void checkBlock163(byte buf[], int total)
	{
		if (peekTag(buf, total) == 163)
			block163.setPresent(true);
		block163Seen = true;
	}
}
