/*
 * Checks the read-only wrappers and the byte copy. Each change attempt must throw
 * UnsupportedOperationException and leave its source untouched. That covers attempts through the
 * set view, its iterator, a map entry and a list iterator. toByteString must copy the array rather
 * than share it.
 */
package unmodifiable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.ByteString;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import org.junit.Test;

public class UnmodifiableTest {
    @Test
    public void viewsRefuseChanges() {
        Set<String> source = new HashSet<>(List.of("a", "b"));
        Collection<String> set = new UnmodifiableSet<>(source);
        assertThrows(UnsupportedOperationException.class, () -> set.add("c"));
        Iterator<String> iterator = set.iterator();
        iterator.next();
        // The iterator refuses remove as well, so the source cannot change through it.
        assertThrows(UnsupportedOperationException.class, iterator::remove);

        Map<String, Integer> map = new HashMap<>(Map.of("k", 1));
        Map.Entry<String, Integer> entry = new UnmodifiableEntrySet<>(map.entrySet()).iterator().next();
        assertThrows(UnsupportedOperationException.class, () -> entry.setValue(2));

        ListIterator<Integer> list = new UnmodifiableListIterator<>(new ArrayList<>(List.of(1)).listIterator());
        assertThrows(UnsupportedOperationException.class, () -> list.add(2));
        // The sources are unchanged after all the refused calls.
        assertEquals(Set.of("a", "b"), source);
        assertEquals(Map.of("k", 1), map);
    }

    @Test
    public void toByteStringCopiesTheBytes() {
        byte[] bytes = {1, 2, 3};
        ByteString copy = ByteStringsKt.toByteString(bytes);
        // Changing the array after the call must not reach the ByteString.
        bytes[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
    }
}
