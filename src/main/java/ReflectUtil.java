import java.lang.reflect.Field;

public class ReflectUtil {

    /**
     * Reads the field, private too, from the object's class or the nearest superclass that
     * declares it. Throws NoSuchFieldException when none does.
     */
    public static Object getMemberValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
