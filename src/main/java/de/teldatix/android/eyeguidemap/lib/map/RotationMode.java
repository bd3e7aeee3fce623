package de.teldatix.android.eyeguidemap.lib.map;

public enum RotationMode {

    NOTHING,//Nothning works
    ALL,//direction of the user and pitch of the devices position can be used to calculate the maps rotation
    ONLY_DIRECTION,// user orientation can be used to calculate the maps rotation
    ONLY_PITCH,// the pitch position of the devices screen can be used to slide the map up and down
    DIRECTION_AND_PITCH;//direction and pitch will be used ;



    /**
     * return whether the rotation mode follows the direction of the user
     * and the map will be rotated against the direction of the user
     */
    public static boolean followsDirection(RotationMode mode) {
        if(mode==null){
            return false;
        }
        switch (mode) {
            case NOTHING:
                return false;
            case ALL:
                return true;
            case ONLY_DIRECTION:
                return true;
            case ONLY_PITCH:
                return false;
            case DIRECTION_AND_PITCH:
                return true;
            default:
                return false;
        }
    }
}
