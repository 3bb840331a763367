/*
 * Holds the name, full UUID and characteristic list of one GATT service, and resolves discovered
 * Android services and characteristics against them. Subclasses fill serviceName, serviceUUID and
 * characteristicDefinitions in their init, and the static accessors hand out each subclass's
 * shared instance. This lets serviceDefinitionWithUUID map a discovered UUID back to its
 * definition. The UUID list is built from the characteristic list on first request and kept, so
 * the characteristic list must be complete before that call.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothServiceDefinition {
    protected String serviceName;
    protected UUID serviceUUID;
    /**
     * Created empty in the constructor and filled by subclass init; insertion order is the order
     * of lookups and of characteristicUUIDs.
     */
    protected List<CharacteristicDefinition> characteristicDefinitions;
    private List<UUID>   characteristicUUIDs;


    public BluetoothServiceDefinition() {
        this.characteristicDefinitions = new ArrayList<CharacteristicDefinition>();
    }

    public static IOServiceDefinition ioServiceDefinition(){
        return IOServiceDefinition.getInstance();
    }

    public static DeviceServiceDefinition deviceServiceDefinition(){
        return DeviceServiceDefinition.getInstance();
    }

    public static DeviceInfoServiceDefinition deviceInfoServiceDefinition(){
        return DeviceInfoServiceDefinition.getInstance();
    }

    public static BatteryServiceDefinition batteryServiceDefinition(){
        return BatteryServiceDefinition.getInstance();
    }

    /**
     * Tries the four shared definitions in a fixed order (IO, device, device info, battery) and
     * returns the first whose UUID equals the argument, or null when none does; each probe builds
     * that definition on first use, so one lookup may create all four.
     */
    public static BluetoothServiceDefinition serviceDefinitionWithUUID(UUID serviceUUID){
        if(ioServiceDefinition().getServiceUUID().equals(serviceUUID)){
            return ioServiceDefinition();
        }
        if(deviceServiceDefinition().getServiceUUID().equals(serviceUUID)){
            return deviceServiceDefinition();
        }
        if(deviceInfoServiceDefinition().getServiceUUID().equals(serviceUUID)){
            return deviceInfoServiceDefinition();
        }

        if(batteryServiceDefinition().getServiceUUID().equals(serviceUUID)){
            return batteryServiceDefinition();
        }

        return null;
    }

    public String getServiceName() {
        return serviceName;
    }

    public UUID getServiceUUID(){
        return serviceUUID;
    }

    public boolean matchesService(BluetoothGattService service) {
        return serviceUUID.equals(service.getUuid());
    }

    BluetoothGattCharacteristic characteristicForDefinition(CharacteristicDefinition characteristicDefinition, BluetoothGattService service) {
        // Linear scan of the discovered service; returns the first characteristic whose UUID
        // matches the definition, or null if the device does not expose it.
        for(BluetoothGattCharacteristic  characteristic : service.getCharacteristics()){
            if(characteristic.getUuid().equals(characteristicDefinition.getUuid())){
                return characteristic;
            }
        }

        return null;
    }

    public List<UUID> characteristicUUIDs(){
        // Built once from the list as it stands; characteristic definitions added after this call
        // will not appear in the returned list.
        if (characteristicUUIDs == null) {
            characteristicUUIDs = new ArrayList<UUID>(characteristicDefinitions.size());
            for (CharacteristicDefinition characteristicDefinition : characteristicDefinitions) {
                characteristicUUIDs.add(characteristicDefinition.getUuid());
            }
        }

        return characteristicUUIDs;
    }

    public CharacteristicDefinition characteristicDefinitionWithUUID(UUID aUUID)  {
        for (CharacteristicDefinition characteristicDefinition : characteristicDefinitions) {
            if (characteristicDefinition.getUuid().equals(aUUID)) {
                return characteristicDefinition;
            }
        }
        // A miss is logged at debug level and reported to the caller as null, not as an exception.
        LDSDKLogger.d(String.format("Did not find characteristic with UUID %s in service %s",
                aUUID.toString(), serviceName));

        return null;
    }

    @Override
    public String toString() {
        // Produces text like <BatteryServiceDefinition: < BatteryService(uuid),
        // self.characteristicDefinitions=[...]>, where each list entry uses the characteristic's
        // own toString.
        String result = String.format("<%s: ", this.getClass().getSimpleName());
        result += String.format("< %s", serviceName);
        result += String.format("(%s)", serviceUUID);
        result += String.format(", self.characteristicDefinitions=%s", characteristicDefinitions);
        result += ">";
        return result;
    }

    private String toStringShort() {
        return String.format("%s(%s)", serviceName, serviceUUID.toString());

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means instances of different
        // subclasses never compare equal, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothServiceDefinition that = (BluetoothServiceDefinition) o;

        return isEqualToDefinition(that);
    }

    public boolean isEqualToDefinition(BluetoothServiceDefinition that) {

        // Each field is compared null-aware: two nulls match, one null against a value does not.
        if (characteristicDefinitions != null ? !characteristicDefinitions.equals(that.characteristicDefinitions) : that.characteristicDefinitions != null)
            return false;
        if (characteristicUUIDs != null ? !characteristicUUIDs.equals(that.characteristicUUIDs) : that.characteristicUUIDs != null)
            return false;
        if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null)
            return false;
        if (serviceUUID != null ? !serviceUUID.equals(that.serviceUUID) : that.serviceUUID != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals uses, folding each in with the usual multiply-by-31
        // step.
        int result = serviceName != null ? serviceName.hashCode() : 0;
        result = 31 * result + (serviceUUID != null ? serviceUUID.hashCode() : 0);
        result = 31 * result + (characteristicDefinitions != null ? characteristicDefinitions.hashCode() : 0);
        result = 31 * result + (characteristicUUIDs != null ? characteristicUUIDs.hashCode() : 0);
        return result;
    }

}
