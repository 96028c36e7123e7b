/*
 * Receives Binder callbacks from the Nearby exposure-notification and UWB services and routes each
 * one to a target that the type code selects. For types 0 to 11 the target is a
 * TaskCompletionSource. The stub reads the parcel's fields, checks the parcel, and then completes
 * the task, either through CommonUtils or directly. Type 12 wraps a DiagnosisKeyFileProvider
 * instead and answers the service by writing reply parcels. The type chooses both the interface
 * descriptor given to the base class and the branch taken in dispatchTransaction, so the two must
 * agree.
 */
package tennis.core;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.exposurenotification.DiagnosisKeyFileProvider;
import com.google.android.gms.nearby.exposurenotification.DiagnosisKeysDataMapping;
import com.google.android.gms.nearby.exposurenotification.ExposureInformation;
import com.google.android.gms.nearby.exposurenotification.ExposureSummary;
import com.google.android.gms.nearby.exposurenotification.ExposureWindow;
import com.google.android.gms.nearby.exposurenotification.PackageConfiguration;
import com.google.android.gms.nearby.exposurenotification.TemporaryExposureKey;
import com.google.android.gms.nearby.uwb.UwbAddress;
import com.google.android.gms.nearby.uwb.UwbStatusCodes;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class CallbackStub extends BinderStub {
   /**
    * Chooses both the descriptor and the dispatch branch. The provider constructor sets it to 12;
    * the other constructor takes it as given.
    */
   public final int type;
   /**
    * Holds a TaskCompletionSource or a DiagnosisKeyFileProvider. dispatchTransaction casts it
    * according to type, so it must match.
    */
   public final Object target;

   /**
    * Type 0, and any code not listed, falls to the daily-summary-list descriptor, which matches
    * the list branch that case 0 takes in dispatchTransaction.
    */
   private static String descriptorFor(int type) {
      switch (type) {
         case 1:
            return "com.google.android.gms.nearby.exposurenotification.internal.IIntCallback";
         case 2:
            return "com.google.android.gms.nearby.exposurenotification.internal.IDiagnosisKeysDataMappingCallback";
         case 3:
            return "com.google.android.gms.nearby.exposurenotification.internal.IPackageConfigurationCallback";
         case 4:
            return "com.google.android.gms.nearby.exposurenotification.internal.IBooleanCallback";
         case 5:
            return "com.google.android.gms.nearby.exposurenotification.internal.ITemporaryExposureKeyListCallback";
         case 6:
            return "com.google.android.gms.nearby.exposurenotification.internal.IExposureWindowListCallback";
         case 7:
            return "com.google.android.gms.nearby.exposurenotification.internal.IExposureSummaryCallback";
         case 8:
            return "com.google.android.gms.nearby.exposurenotification.internal.IExposureInformationListCallback";
         case 9:
            return "com.google.android.gms.nearby.uwb.internal.IBooleanResultListener";
         case 10:
            return "com.google.android.gms.nearby.uwb.internal.IUwbAddressResultListener";
         case 11:
            return "com.google.android.gms.nearby.uwb.internal.IResultListener";
         default:
            return "com.google.android.gms.nearby.exposurenotification.internal.IDailySummaryListCallback";
      }
   }

   @Override
   public final boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
      Object target = this.target;
      int type = this.type;
      // Starts true; a branch clears it only when the transaction code is unrecognised.
      boolean handled = true;
      switch (type) {
         case 0:
            if (code == 1) {
               // In every exposure-notification callback the Status is read before the payload,
               // matching the order in which the sender wrote them.
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               // The list is read untyped with the shared class loader instead of through a typed
               // creator.
               ArrayList summaries = data.readArrayList(ParcelReader.CLASS_LOADER);
               // Each branch checks the parcel after reading all of its fields and before it
               // touches the task.
               ParcelReader.ensureConsumed(data);
               // The status and the value go to CommonUtils together, which completes the shared
               // task source.
               CommonUtils.completeTask(status, summaries, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 1:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               int value = data.readInt();
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, value, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 2:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               DiagnosisKeysDataMapping mapping = (DiagnosisKeysDataMapping)ParcelReader.readParcelable(data, DiagnosisKeysDataMapping.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, mapping, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 3:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               PackageConfiguration configuration = (PackageConfiguration)ParcelReader.readParcelable(data, PackageConfiguration.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, configuration, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 4:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               // Booleans travel as ints, so any non-zero value, such as 2, reads as true.
               boolean value = data.readInt() != 0;
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, value, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 5:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               // The list is built through the element type's CREATOR, so each item comes back as
               // a TemporaryExposureKey.
               ArrayList keys = data.createTypedArrayList(TemporaryExposureKey.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, keys, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 6:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               ArrayList windows = data.createTypedArrayList(ExposureWindow.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, windows, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 7:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               ExposureSummary summary = (ExposureSummary)ParcelReader.readParcelable(data, ExposureSummary.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, summary, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         case 8:
            if (code == 1) {
               Status status = (Status)ParcelReader.readParcelable(data, Status.CREATOR);
               ArrayList information = data.createTypedArrayList(ExposureInformation.CREATOR);
               ParcelReader.ensureConsumed(data);
               CommonUtils.completeTask(status, information, (TaskCompletionSource)target);
            } else {
               handled = false;
            }
            break;
         // UWB listeners send no Status, so the boolean result is set on the task directly.
         case 9:
            if (code == 1) {
               ClassLoader loader = ParcelReader.CLASS_LOADER;
               boolean value = data.readInt() != 0;
               ParcelReader.ensureConsumed(data);
               ((TaskCompletionSource)target).setResult(value);
            } else {
               handled = false;
            }
            break;
         case 10:
            // The UWB address and result listeners use transaction code 2, not 1.
            if (code == 2) {
               // The address carried in the parcel is wrapped in a UwbAddress to become the task
               // result.
               AddressParcel addressParcel = (AddressParcel)ParcelReader.readParcelable(data, AddressParcel.CREATOR);
               ParcelReader.ensureConsumed(data);
               ((TaskCompletionSource)target).setResult(new UwbAddress(addressParcel.address));
            } else {
               handled = false;
            }
            break;
         case 11:
            if (code == 2) {
               int statusCode = data.readInt();
               ParcelReader.ensureConsumed(data);
               TaskCompletionSource source = (TaskCompletionSource)target;
               // Status code 42004 fails the task with a SecurityException, any other non-zero
               // code fails it with an ApiException carrying UwbStatusCodes' text for that code,
               // and 0 completes it with null.
               if (statusCode == 42004) {
                  source.setException(new SecurityException("Missing UWB_RANGING permission"));
               } else if (statusCode != 0) {
                  source.setException(new ApiException(new Status(statusCode, UwbStatusCodes.zza(statusCode), null, null)));
               } else {
                  source.setResult(null);
               }
            } else {
               handled = false;
            }
            break;
         // Type 12, or any type outside 0 to 11, treats the target as a DiagnosisKeyFileProvider
         // and answers codes 1 to 3 by writing to reply instead of completing a task.
         default:
            DiagnosisKeyFileProvider provider = (DiagnosisKeyFileProvider)target;
            if (code != 1) {
               if (code != 2) {
                  if (code != 3) {
                     handled = false;
                  } else {
                     // Code 3 always replies with the int 1 after the no-exception header.
                     reply.writeNoException();
                     ClassLoader loader = ParcelReader.CLASS_LOADER;
                     reply.writeInt(1);
                  }
               } else {
                  // Starts null, so a failed open leads to the absent branch below.
                  ParcelFileDescriptor fileDescriptor = null;
                  try {
                     // 268435456 opens the file read-only
                     fileDescriptor = ParcelFileDescriptor.open(provider.zza(), 268435456);
                  } catch (FileNotFoundException e) {
                     // a missing file is reported as an absent descriptor
                  }

                  // Every reply to this provider writes the no-exception header before its
                  // payload.
                  reply.writeNoException();
                  ClassLoader loader = ParcelReader.CLASS_LOADER;
                  // A presence int comes before the parcelable: 0 means no descriptor, and 1 is
                  // followed by the descriptor's own parcel form.
                  if (fileDescriptor == null) {
                     reply.writeInt(0);
                  } else {
                     reply.writeInt(1);
                     // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which lets the
                     // descriptor close its local copy once it has been written.
                     fileDescriptor.writeToParcel(reply, 1);
                  }
               }
            } else {
               // Code 1 replies with the provider's boolean, sent as 1 or 0.
               int hasNext = provider.zzb() ? 1 : 0;
               reply.writeNoException();
               ClassLoader loader = ParcelReader.CLASS_LOADER;
               reply.writeInt(hasNext);
            }
      }

      return handled;
   }

   /**
    * Builds a callback that completes the given task. Passing 12 here would send a task source
    * into the provider branch.
    */
   public CallbackStub(TaskCompletionSource source, int type) {
      super(descriptorFor(type));
      this.type = type;
      this.target = source;
   }

   /**
    * Builds the file-supplier stub with type 12, so every transaction goes to the default branch
    * of dispatchTransaction.
    */
   public CallbackStub(DiagnosisKeyFileProvider provider) {
      super("com.google.android.gms.nearby.exposurenotification.internal.IDiagnosisKeyFileSupplier");
      this.type = 12;
      this.target = provider;
   }
}
