/*
 * A protobuf-lite message with a bit field and one config field. Its dynamicMethod answers the
 * runtime's numbered requests: 1 returns the byte 1, 3 message info, 4 a new instance, 5 a builder
 * and 6 the shared default instance. Any other number throws. The static block creates that
 * default instance and registers it once.
 */
package tennis.core;

public final class ProtoMessage extends LiteMessage {
   private static final ProtoMessage DEFAULT_INSTANCE;
   private int bitField0_;
   private ConfigProto config_;

   @Override
   public final Object dynamicMethod(int method) {
      // Shifts the request to a zero-based index, so method 2 lands on index 1 and falls through
      // to the throw.
      int index = method - 1;
      Object result;
      if (index != 0) {
         if (index != 2) {
            if (index != 3) {
               if (index != 4) {
                  if (index != 5) {
                     throw null;
                  } else {
                     result = DEFAULT_INSTANCE;
                  }
               } else {
                  result = new MessageBuilder(DEFAULT_INSTANCE);
               }
            } else {
               result = new ProtoMessage();
            }
         } else {
            Object[] fields = {"", ""};
            result = new MessageInfo(DEFAULT_INSTANCE, "", fields);
         }
      } else {
         result = (byte)1;
      }

      return result;
   }

   static {
      ProtoMessage instance = new ProtoMessage();
      DEFAULT_INSTANCE = instance;
      LiteMessage.registerDefaultInstance(ProtoMessage.class, instance);
   }
}
