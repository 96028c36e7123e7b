/*
 * Moves a group inside a slot table being edited through a GroupWriter. The group found a given
 * number of siblings after the current group is copied in front of it, together with its data
 * slots and anchors, and its old copy is then removed. The groups array keeps five ints per group:
 * offset 3 holds the group's size, which is also the step from one sibling to the next, and offset
 * 4 holds its data anchor. DEFAULT_MOVER is the shared instance, built with (1, 0, 2).
 */
package tennis.core;

import java.util.ArrayList;

public final class SlotTableGroupMover extends com.moloco.sdk.internal.y {
    public static final SlotTableGroupMover DEFAULT_MOVER = new SlotTableGroupMover(1, 0, 2);

    public SlotTableGroupMover(int ints, int objects, int mode) {
        super(ints, objects, mode);
    }

    // Moves the group that lies `offset` siblings after the current group in front of it.
    @Override
    public final void a(OperationArgs slots, NodeApplier anchors, GroupWriter to, RememberTracker changes, ErrorContext composerLifecycleObserver) {
        // Example: a current group 10 of size 3 with offset 1 walks to group 13. Any sibling
        // reached must start no later than currentGroupEnd.
        int offset = slots.getInt(0);
        if (to.insertCount != 0) {
            RuntimeChecks.fail("Cannot move a group while inserting");
        }
        if (offset < 0) {
            RuntimeChecks.fail("Parameter offset is out of bounds");
        }
        // An offset of 0 names the current group itself, so nothing moves.
        if (offset != 0) {
            int current = to.currentGroup;
            int parent = to.parent;
            int end = to.currentGroupEnd;
            int group = current;
            int[] groups;
            while (true) {
                groups = to.groups;
                if (offset <= 0) {
                    break;
                }
                group += groups[to.groupIndexToAddress(group) * 5 + 3];
                if (group > end) {
                    RuntimeChecks.fail("Parameter offset is out of bounds");
                }
                offset--;
            }
            int groupSize = groups[to.groupIndexToAddress(group) * 5 + 3];
            int currentData = to.dataIndex(to.groupIndexToAddress(to.currentGroup), to.groups);
            int groupDataStart = to.dataIndex(to.groupIndexToAddress(group), to.groups);
            int groupEnd = group + groupSize;
            int groupDataEnd = to.dataIndex(to.groupIndexToAddress(groupEnd), to.groups);
            int dataCount = groupDataEnd - groupDataStart;
            // Opening groupSize group records and dataCount slots at the current position shifts
            // the target forward by exactly its own size. That is why it is copied from groupEnd
            // and from groupDataStart + dataCount. For example, a target at 13 with size 2 sits at
            // 15 to 16 before landing at 10 to 11.
            to.insertSlots(dataCount, Math.max(to.currentGroup - 1, 0));
            to.insertGroups(groupSize);
            int[] movedGroups = to.groups;
            int sourceAddress = to.groupIndexToAddress(groupEnd) * 5;
            ArrayUtil.copyInto(to.groupIndexToAddress(current) * 5, sourceAddress, movedGroups, movedGroups, groupSize * 5 + sourceAddress);
            if (dataCount > 0) {
                Object[] slotArray = to.slots;
                int sourceData = to.dataIndexToDataAddress(groupDataStart + dataCount);
                System.arraycopy(slotArray, sourceData, slotArray, currentData, to.dataIndexToDataAddress(groupDataEnd + dataCount) - sourceData);
            }
            // dataDelta is how far the moved group's data shifted back; the loop below subtracts
            // it to rebase each copied data anchor.
            int movedDataStart = groupDataStart + dataCount;
            int dataDelta = movedDataStart - currentData;
            int gapStart = to.slotsGapStart;
            int gapLength = to.slotsGapLen;
            int capacity = to.slots.length;
            int gapOwner = to.slotsGapOwner;
            int movedEnd = current + groupSize;
            // Rebase the data anchors of the moved groups onto their new slot positions
            for (int index = current; index < movedEnd; index++) {
                int address = to.groupIndexToAddress(index);
                movedGroups[address * 5 + 4] = GroupWriter.dataIndexToDataAnchor(GroupWriter.dataIndexToDataAnchor(to.dataIndex(address, movedGroups) - dataDelta, gapOwner < address ? 0 : gapStart, gapLength, capacity), to.slotsGapStart, to.slotsGapLen, to.slots.length);
            }
            // Anchors inside the old copy, at locations groupEnd to sourceEnd - 1, are taken out
            // and re-inserted shifted by current - groupEnd, which is negative. A location at or
            // past the group gap is stored as a negative distance from the end.
            int sourceEnd = groupEnd + groupSize;
            int size = to.size();
            int position = AnchorLookup.locationOf(to.anchors, groupEnd, size);
            ArrayList moved = new ArrayList<>();
            if (position >= 0) {
                while (position < to.anchors.size()) {
                    Anchor anchor = (Anchor) to.anchors.get(position);
                    int location = to.anchorIndex(anchor);
                    if (location < groupEnd || location >= sourceEnd) {
                        break;
                    }
                    moved.add(anchor);
                    to.anchors.remove(position);
                }
            }
            int delta = current - groupEnd;
            int count = moved.size();
            for (int i = 0; i < count; i++) {
                Anchor anchor = (Anchor) moved.get(i);
                int location = to.anchorIndex(anchor) + delta;
                if (location >= to.groupGapStart) {
                    anchor.location = -(size - location);
                } else {
                    anchor.location = location;
                }
                int insertAt = AnchorLookup.locationOf(to.anchors, location, size);
                to.anchors.add(insertAt, anchor);
            }
            // The old copy is removed only after its anchors were moved out, so removeGroups
            // finding anchors there means the move lost track of one.
            if (to.removeGroups(groupEnd, groupSize)) {
                RuntimeChecks.fail("Unexpectedly removed anchors");
            }
            to.fixParentAnchorsFor(parent, to.currentGroupEnd, current);
            if (dataCount > 0) {
                to.removeSlots(movedDataStart, dataCount, groupEnd - 1);
            }
        }
    }
}
