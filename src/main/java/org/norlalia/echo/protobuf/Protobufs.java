package org.norlalia.echo.protobuf;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading field names and values from protobuf messages, building a message
 * from a .proto schema, and printing JSON.
 */
public class Protobufs {

    private static final Logger logger = LoggerFactory.getLogger(Protobufs.class);

    /**
     * get ALL field names of the given message type, in upper case
     *
     * @param message A protobuf message
     * @return a list of all possible field names (never null, but may be empty)
     */
    public static List<String> getAllFieldNamesToUpperCase(final Message message){
        logger.debug("getAllFieldNamesToUpperCase(message)");

        // Upper-casing keeps the descriptor order, so each entry lines up with getAllFieldNames by
        // index.
        List<String> fieldNames = getAllFieldNames(message);
        List<String> fieldNamesToUpperCase = new ArrayList<>(fieldNames.size());

        for(String fieldName : fieldNames){
            fieldNamesToUpperCase.add(fieldName.toUpperCase());
        }

        return fieldNamesToUpperCase;
    }

    /**
     * get ALL field names of the given message type
     *
     * @param message A protobuf message
     * @return a list of all possible field names (never null, but may be empty)
     */
    public static List<String> getAllFieldNames(final Message message) {
        logger.debug("getAllFieldNames(message)");
        Preconditions.checkArgument(message != null, "null message");
        // Declared fields of the type, whether set or not; extensions are not included.
        List<FieldDescriptor> fields = message.getDescriptorForType().getFields();
        List<String> fieldsList = new ArrayList<>(fields.size());
        for(FieldDescriptor fieldDescriptor : fields){
            fieldsList.add(fieldDescriptor.getName());
        }

        return fieldsList;
    }

    /**
     * Get a list of all the field names defined by the protobuf.
     * This does not include all possible field names, but only those that are set.
     *
     * @param message A protobuf message
     * @return a list of the names of all defined fields (never null but may be empty)
     */
    public static List<String> getDefinedFieldNames(final Message message) {
        logger.debug("getDefinedFieldNames(message)");
        Preconditions.checkArgument(message != null, "null message");
        // getAllFields holds only fields that are set, so fields left at their default value are
        // missing here.
        Map<FieldDescriptor, Object> fieldsMap = message.getAllFields();
        if(fieldsMap == null || fieldsMap.isEmpty()){
            //this is ok/valid
            return Collections.emptyList();
        }

        //build set of field names
        List<String> fieldsList = new ArrayList<>(fieldsMap.size());

        for(FieldDescriptor fieldDescriptor : fieldsMap.keySet()){
            fieldsList.add(fieldDescriptor.getName());
        }

        return fieldsList;
    }

    /**
     * get the value of the field
     *
     * @param message A protobuf message
     * @param fieldName the name of the field to get the value for
     * @return the value (may be null), if the field is defined to contain null
     */
    public static Object getValueForFieldName(final Message message, final String fieldName) {
        logger.debug("getValueForFieldName(message,fieldName)");
        Preconditions.checkArgument(message != null, "null message");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fieldName), "null/empty fieldName");

        for (FieldDescriptor fieldDescriptor : message.getDescriptorForType().getFields()) {
            // The match ignores case, so "NAME" and "name" find the same field; if two fields
            // differ only by case, the first declared wins.
            if (fieldDescriptor.getName().equalsIgnoreCase(fieldName)) {
                // An unset field returns its default value rather than null.
                return message.getField(fieldDescriptor);
            }
        }

        // Reached only when no declared field matches the name, even ignoring case.
        throw new IllegalArgumentException("invalid fieldName: " + fieldName);
    }

    /**
     * get a dynamic message built from the given schema and message type name
     *
     * NOTE: protoc must be installed and on the path
     *
     * @param proto the protobuf schema, in ".proto" format
     * @param messageTypeName the fully-qualified name of the message type
     * @return a Message instance for the given protobuf schema
     * @throws java.io.IOException if writing or reading files fails
     * @throws com.google.protobuf.Descriptors.DescriptorValidationException
     * @throws java.lang.ReflectiveOperationException
     */
    public static Message getDefaultInstanceForProto(final String proto, final String messageTypeName) throws IOException, Descriptors.DescriptorValidationException, ReflectiveOperationException {
        logger.debug("getDefaultInstanceForProto(proto)");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(proto), "null/empty proto");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(messageTypeName), "null/empty messageTypeName");

        logger.info("creating temporary file to contain proto");
        // Each call writes to a new temporary file, so concurrent calls do not share schema input;
        // the file is removed only when the JVM exits.
        File protoFile = File.createTempFile("proto-", ".proto");
        protoFile.deleteOnExit();
        FileUtils.writeStringToFile(protoFile, proto, Charsets.UTF_8);

        // This output directory is fixed and shared by every call; the generated Java sources are
        // not read back, only the descriptor set is.
        String outputDirectory = "/tmp/echo/protos/";
        String mkdirCommand    = "mkdir -p " + outputDirectory;
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);
        // One watchdog is shared by both commands; each gets at most 3000 ms before it is killed.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(3000);
        executor.setWatchdog(watchdog);
        logger.info("executing command: {}", mkdirCommand);
        // The directory must exist before protoc writes Java output into it.
        executor.execute(CommandLine.parse(mkdirCommand));


        //protoc --java_out=/tmp  --descriptor_set_out=/tmp/addressbook.desc --proto_path=. addressbook.proto
        String protocCommand = "protoc --java_out=" + outputDirectory
                                + " "
                               +" --descriptor_set_out=" + protoFile.getAbsolutePath().concat(".desc")
                               +" --proto_path=" + protoFile.getParentFile().getAbsolutePath()
                               +" "
                               + protoFile.getAbsolutePath();

      CommandLine protocCommandLine = CommandLine.parse(protocCommand);
      logger.info("executing command: {}", protocCommand);
      // With setExitValue(0), a non-zero exit makes execute throw, so the check below is a second
      // guard.
      int exitValue = executor.execute(protocCommandLine);
      if(exitValue != 0){
          throw new RuntimeException("command returned non-zero: " + protocCommand);
      }

      DescriptorProtos.FileDescriptorSet fileDescriptorSet;
      try (FileInputStream descriptorInputStream = new FileInputStream(protoFile.getAbsolutePath().concat(".desc"))) {
          fileDescriptorSet = DescriptorProtos.FileDescriptorSet.parseFrom(descriptorInputStream);
      }
      FileUtils.deleteQuietly(new File(protoFile.getAbsolutePath().concat(".desc")));

      for(DescriptorProtos.FileDescriptorProto fileDescriptorProto : fileDescriptorSet.getFileList()){
          // Built with no dependencies, so a schema that imports other files fails to build here.
          Descriptors.FileDescriptor fileDescriptor = Descriptors.FileDescriptor.buildFrom(fileDescriptorProto, new Descriptors.FileDescriptor[]{});
          for(Descriptors.Descriptor descriptor : fileDescriptor.getMessageTypes()){
              // The name is package + outer class + "$" + message, e.g. "com.x.Book$Person"; with
              // no java options it is just "Person", so messageTypeName must use this form, not
              // the proto package.
              String javaPackageName=fileDescriptorProto.getOptions().getJavaPackage();
              String javaOuterClassName=fileDescriptorProto.getOptions().getJavaOuterClassname();
              StringBuilder classNameBuilder = new StringBuilder();
              if(!Strings.isNullOrEmpty(javaPackageName )){
                  classNameBuilder.append(javaPackageName).append(".");
              }
              if(!Strings.isNullOrEmpty(javaOuterClassName)){
                classNameBuilder.append(javaOuterClassName).append("$");
              }
              classNameBuilder.append(descriptor.getName());
              String className = classNameBuilder.toString();
              logger.info("class name: {}", className);

              // Only top-level message types are checked; nested types never match.
              if(className.equalsIgnoreCase(messageTypeName)){
                  logger.info("message type name found: {}", messageTypeName);
                  DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
                  // buildPartial skips the required-field check, so an empty instance is returned
                  // even when the schema has required fields.
                  return builder.buildPartial();
              }
          }
      }
      logger.warn("could not load message type: {} from protobuf description: {}", messageTypeName, proto);
      // Thrown when no top-level type's built name matches messageTypeName.
      throw new InvalidClassException("invalid message type name: " + messageTypeName);
    }


    /**
     * convert an iterable of protobufs to json
     *
     * @param messages the given list of protobuf messages
     * @return a json-formatted string representing the protobufs
     */
    public static String toJson(Iterable<? extends Message> messages){
        // A null iterable prints as an empty JSON array, the same as an empty one.
        if(messages == null){
          return  "[]";
        }

        StringBuilder stringBuilder = new StringBuilder("[");

        boolean first=true;
        // Commas go only between elements, so one message prints as "[{...}]" with no trailing
        // comma.
        for(Message m : messages){
            if(first){
                first=false;
            }else{
                stringBuilder.append(",");
            }

            stringBuilder.append(toJson(m));
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public static String toJson(Message message){
        return JsonFormat.printToString(message);


    }
}
