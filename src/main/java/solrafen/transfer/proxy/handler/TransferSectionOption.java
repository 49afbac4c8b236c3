/*
 * Describes a section of a transfer by a unique id, a start offset and a length; NULL_SECTION is
 * one shared instance with an empty id and -1 offset and length.
 */
package solrafen.transfer.proxy.handler;

import solrafen.frameworks.transfer.TransferSection;

public class TransferSectionOption extends TransferSection
{
    public TransferSectionOption(String pTransferUniqueId, long pStartOffset, long pLength)
    {
        super(pTransferUniqueId, pStartOffset, pLength);
    }

    public static final TransferSectionOption NULL_SECTION = new TransferSectionOption("", -1L, -1L);
}
